package com.ibm.daml.model;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A filter that holds an ordered list of child filters.
 */
public class AggregateFilter extends Filter {

    private Vector filterElement = null;

    /*
     * Constructors
     */
    public AggregateFilter() {
        super();
        filterElement = new Vector( );
    }

    /*
     * public methods
     */
    public void addFilter(Filter filter)
    {
        filterElement.addElement(filter);
    }

    /**
     * The stack is popped down to the first "Filter" tag, and the tags above it are reversed into
     * chainStack. Both stacks are changed.
     */
    public void addFilter(Stack filterChain, Filter filter)
    {
    	// parse the stack, to see if the chain already exists
        Stack chainStack = new Stack();
        String pop = new String();

        while ( ! filterChain.isEmpty() )
        {
            pop = (String)filterChain.pop();
            if ( pop.compareTo ("Filter") != 0 )
                chainStack.push(pop);
            else
                break;
        }
        
        // check all elements of the filter vector to see if we have
        // the same chain in place. This will be later reflected in
        // xml output, as the aggregate filter grows in XML format
        Boolean okFilter = new Boolean (false);
        Enumeration elements = filterElement.elements();
        Vector filters = filterElement;
        AggregateFilter aggFilter;
        
        // If this aggregate has no children yet, the filter is appended here and the chain is
        // ignored.
        if ( ! filters.isEmpty() && elements.hasMoreElements() )
        {
        	// Is this the chain we are looking for?
        	while ( ! chainStack.isEmpty() )
        	{
        		String popTag = (String)chainStack.pop();
        		while ( elements.hasMoreElements() )
        		{
        			okFilter = false;
        			Filter passedFilter = (Filter)elements.nextElement();
        			// Tags are compared case-sensitively; "AproximateMatch" must be spelled
        			// exactly as in DsmlConstants.
        			if ( popTag.compareTo ("And") == 0 )
        		 	{
        		 		if(passedFilter instanceof AndFilter )
        		 			okFilter = true;
        		 	}
        			else if ( popTag.compareTo ("Or") == 0 )
            		{
            			if(passedFilter instanceof OrFilter )
            				okFilter = true;
            		}
            		else if ( popTag.compareTo ("Not") == 0 )
            		{
            		   	if( passedFilter instanceof NotFilter )
            		   		okFilter = true;
            		}
        			else if ( popTag.compareTo ("EqualityMatch") == 0 )
        		 	{
        		 		if( passedFilter instanceof EqualityMatch )
        		 			okFilter = true;
        		 	}
        		 	else if ( popTag.compareTo ("Substring") == 0 )
            		{
            			if( passedFilter instanceof SubString )
            				okFilter = true;
            		}
            		else if ( popTag.compareTo ("GreaterOrEqual") == 0 )
            		{
            		   	if( passedFilter instanceof GreaterOrEqual )
            		   		okFilter = true;
            		}
            		else if ( popTag.compareTo ("LessOrEqual") == 0 )
            		{
            			if( passedFilter instanceof LessOrEqual )
            				okFilter = true;
            		}
            		else if ( popTag.compareTo ("Present") == 0 )
            		{
            			if( passedFilter instanceof Present )
            				okFilter = true;
            		}
            		else if ( popTag.compareTo ("AproximateMatch") == 0 )
            		{
            			if( passedFilter instanceof ApproximateMatch )
            				okFilter = true;
            		}
            		else if ( popTag.compareTo ("ExtensibleMatch") == 0 )
            		{
            			if( passedFilter instanceof ExtensibleMatch )
            				okFilter = true;
            		}

        			// we found an element that matches our component. okFilter is true. Only the
        			// last child can be the one still open, so an earlier one of the same kind is
        			// passed by.
        			if ( okFilter == true && ! elements.hasMoreElements() )
        			{
        				// Only aggregate matches go deeper. Any other match ends the chain, and the
        				// filter is added beside it.
        				if (passedFilter instanceof AggregateFilter )
        				{
        					// if it is aggregate, we get the new vector
        					aggFilter = (AggregateFilter)passedFilter;
        					Vector aggAndFilter = aggFilter.getFilter();

        					elements = aggAndFilter.elements();
        					filters = aggAndFilter;

                            // now I need to check if there is a next popTag, and
        					// if there is not, we are at the end. Just insert the filter
        					// as last in the list
        					if ( aggAndFilter.isEmpty() || elements.hasMoreElements() != true )
        					{
        						// the aggregate filter does not seem to have further 
        						// elements, so add the filter to it as last, and return
        						aggAndFilter.addElement(filter);
        						return;
        					}

        					// we have still elements. Just parse further. (by poping the
        					// next element from our stack).
        					if ( ! chainStack.isEmpty() )
        					{
        						popTag = (String) chainStack.pop();
        						// The next tag is taken without restarting the outer loop, and the
        						// search goes on through the children of the matched aggregate.
        						continue;
        					}
        					else
        					{
                                // this means that we have no more elements to parse. 
                                // Add it in this start vector and exit
                                filters.addElement(filter);
                                return;
        					}
        					
        				}
        				else
        				{
                            filters.addElement(filter);
                            return;
        				}
        			}
        		}
            }

        	// no matching chain was found; the filter is added to the last level matched
        	filters.addElement(filter);
        }
        else
        {
        	// just add the filter to the filter group
        	filterElement.addElement(filter);
        }
    }

    /**
     * Returns the live vector, so changes made by callers change this filter.
     */
    public Vector getFilter()
    {
        return filterElement;
    }
}

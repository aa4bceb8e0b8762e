package com.ibm.daml.model;

/**
 * The base of the requests sent to the directory.
 */
public abstract class Request extends Operation {
}

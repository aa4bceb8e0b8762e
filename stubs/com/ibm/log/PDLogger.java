/*
 * Stand-in for the JLOG logging library (com.ibm.log): a logger with a level, a component and
 * the handlers it hands its records to. A logger made by LogManager takes its settings again
 * when its data store changes.
 */
package com.ibm.log;

import com.ibm.log.mgr.LogManager;

import java.util.Vector;

public class PDLogger {

    private Level level = Level.DEBUG_MAX;
    private String component = null;
    private Vector listeners = new Vector();
    private LogManager manager = null;
    private String name = null;
    private int version;

    public PDLogger() {}

    /**
     * Called by LogManager: the logger takes its settings under this name.
     */
    public void configure(LogManager manager, String name) {
        this.manager = manager;
        this.name = name;
        version = manager.getDataStore().getVersion();
        manager.configure(this, name);
    }

    private void refresh() {
        if (manager != null && manager.getDataStore() != null
            && manager.getDataStore().getVersion() != version) {
            listeners = new Vector();
            configure(manager, name);
        }
    }

    public boolean isLoggable(Level l) {
        refresh();
        return l.getValue() >= level.getValue();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void addLogEventListener(Handler handler) {
        listeners.addElement(handler);
    }

    public void text(Level l, Object source, String method, String text) {
        exception(l, source, method, null, text);
    }

    public void message(Level l, Object source, String method, String messageId, Object[] args) {
        String text = messageId;
        for (int i = 0; args != null && i < args.length; i++)
            text += (i == 0 ? ": " : "; ") + args[i];
        exception(l, source, method, null, text);
    }

    public void exception(Level l, Object source, String method, Throwable ex, String text) {
        for (int i = 0; i < listeners.size(); i++)
            ((Handler) listeners.elementAt(i)).write(l, component, source, method, text, ex);
    }
}

/*
 * Base state for the state machine, with a name used as the log tag and a description that
 * toString returns and that the enter and exit messages use.
 */
package app.statemachine;

import android.os.Message;

import app.log2.Logger;

public class State {
    public static Logger log = Logger.getInstance();
    /**
     * 状态名称
     */
    public String name;

    /**
     * 状态描述
     */
    public String description;

    /**
     * Logs under the state's name, and prints only when DEBUG is on.
     */
    public void onEnter() {
        log.info(this.name,  this.description + " enter.");
    }

    public void onExit() {
        log.info(this.name,  this.description + " exit.");
    }

    public boolean processMessage(Message msg){
        throw null;
    }

    public State(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String toString() {
        return this.description;
    }
}

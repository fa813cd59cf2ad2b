/*
 * Runs a hierarchical state machine on a Handler's looper. States are registered with optional
 * parents, and the active chain sits on stateStack from outermost to innermost. Each message goes
 * to the innermost state first, then up through its parents. A transition requested during
 * handling is applied after dispatch: states exit down to the target's nearest active ancestor,
 * the new chain is entered, and deferred messages are replayed.
 */
package app.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.LogUtil;
import app.log2.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class TorriNiaStateMachine extends Handler {
    public static Logger log = Logger.getInstance();
    /**
     * Index 0 is the outermost active state and the last element sees messages first; reads from
     * other threads lock on this list.
     */
    public final ArrayList<StateInfo> stateStack = new ArrayList(1);
    public ArrayList<StateInfo> tempStateStack = new ArrayList(1);
    public HashMap<State, StateInfo> stateInfoMap = new HashMap(1);
    public final ArrayList<Message> deferredMessages = new ArrayList(1);
    /**
     * transitionTo时暂存准备跳转的状态
     */
    public State destState;
    public String name;

    public static class StateInfo {
        /**
         * Stack上State对应的StateInfo
         */
        public State state;
        /**
         * 创建State时设置
         */
        public StateInfo parent;
        /**
         * State是否active
         */
        public boolean active;
        public String toString() {
            StringBuilder builder = LogUtil.newBuilder("state=");
            builder.append(this.state.description);
            builder.append(",isActive=");
            builder.append(this.active);
            builder.append(",parent=");
            StateInfo parentInfo = this.parent;
            builder.append(parentInfo == null ? "null" : parentInfo.state.description);
            return builder.toString();
        }
    }

    public TorriNiaStateMachine(Looper looper, String name) {
        super(looper);
        this.name = name;
    }

    /**
     * Parents must be registered first. An unknown parent or an already registered state is logged
     * and ignored, leaving the map unchanged; new entries start inactive.
     */
    public void addState(State state, State parent) {
        StateInfo stateInfo = this.stateInfoMap.get(state);
        StateInfo parentInfo;
        if(stateInfo != null) {
            this.logError("the state already exists.");
        } else {
            if(parent != null) {
                StateInfo found = this.stateInfoMap.get(parent);
                parentInfo = found;
                if(found == null) {
                    this.logError("parent not exist.");
                    return;
                }
            } else {
                parentInfo = null;
            }

            stateInfo = new StateInfo();
            stateInfo.state = state;
            stateInfo.parent = parentInfo;
            stateInfo.active = false;
            this.stateInfoMap.put(state, stateInfo);
        }
    }

    /**
     * Stores a copy because the looper recycles a message after handleMessage returns; obtaining
     * the copy from this handler makes it target this machine when it is resent.
     */
    public boolean deferMessage(Message message) {
        ArrayList messages = this.deferredMessages;
        synchronized(messages) {
            Message copy = this.obtainMessage();
            copy.copyFrom(message);
            return this.deferredMessages.add(copy);
        }
    }

    /**
     * Calls onEnter and marks each entry active from index to the top, outermost first, so a
     * parent is entered before its children.
     */
    public final void invokeEnterMethods(int index) {
        ArrayList stateStack = this.stateStack;
        synchronized(stateStack) {
            int i = index;

            while(true) {
                if(i >= this.stateStack.size()) {
                    break;
                }

                this.stateStack.get(i).state.onEnter();
                this.stateStack.get(i).active = true;
                ++i;
            }
            return;
        }
    }

    @Override
    public final void handleMessage(Message msg) {

        if (msg == null) {
            return ;
        }

        StateInfo current;
        StateInfo info;
        logMsg("handleMessage: what = " + getMessageName(msg.what));
        // What -1 terminates the machine: it quits the looper and empties every collection, and no
        // state gets an onExit call.
        if(msg.what == -1) {
            logMsg("this state machine terminated.");
            //结束最里层的looper
            this.getLooper().quit();
            synchronized(this.stateStack) {
                this.stateStack.clear();
            }
            this.tempStateStack.clear();
            this.stateInfoMap.clear();
            this.deferredMessages.clear();
        } else if (this.stateInfoMap.isEmpty()) {
            logError("mStateInfoMap is empty.");
        } else {
            // A non-empty stack is required; otherwise the message is dropped and any pending
            // destState stays set.
            synchronized(this.stateStack) {
                if (this.stateStack.isEmpty()) {
                    this.logError("stack should not empty.");
                    return;
                }

                current = this.stateStack.get(this.stateStack.size() - 1);
            }

            // Let the current state handle the message, falling back to its parents
            while(!current.state.processMessage(msg)) {
                // Dispatch stops at the first state that returns true; if the root also returns
                // false, the message goes unhandled with no log.
                info = current.parent;
                current = info;
                if(info == null) {
                    break;
                }
            }

            if(this.destState != null) {
                this.logMsg("transfer to " + this.destState.description);
                State dest = this.destState;
                info = this.stateInfoMap.get(dest);
                this.tempStateStack.clear();
                StateInfo node = info;
                if(info != null) {
                    // Walks up from the target until it reaches an active ancestor or the root.
                    // With stack [A, B] and target C whose parent is A, tempStateStack becomes [C]
                    // and info ends as A.
                    do {
                        this.tempStateStack.add(node);
                        node = node.parent;
                    } while(node != null && !node.active);

                    info = node;
                }

                synchronized(this.stateStack) {
                    // Exits and pops states until the top is that ancestor; in the example B exits
                    // and the stack becomes [A]. If the target is unregistered or has no active
                    // ancestor, info is null and every state exits.
                    while(this.stateStack.size() > 0) {
                        StateInfo top = this.stateStack.get(this.stateStack.size() - 1);
                        if(top == info) {
                            break;
                        }

                        top.state.onExit();
                        top.active = false;
                        this.stateStack.remove(this.stateStack.size() - 1);
                    }
                }

                // Pushes the reversed temp list, giving [A, C], and enters from index 1, so only C
                // gets onEnter. A transition to the current top B likewise exits and re-enters B.
                int enterIndex = this.moveTempStackToStateStack();
                this.invokeEnterMethods(enterIndex);

                // Sending from the last index down, each one at the front of the queue, leaves
                // index 0 first, so deferred messages keep their order and run ahead of newer
                // ones.
                for(int i = this.deferredMessages.size() - 1; i >= 0; --i) {
                    this.sendMessageAtFrontOfQueue(this.deferredMessages.get(i));
                }

                this.deferredMessages.clear();
                this.destState = null;
            }

        }
    }

    public String getCurrentStateName() {
        State state = this.getCurrentState();
        return state != null ? state.description : "";
    }

    public State getCurrentState() {
        synchronized(this.stateStack) {
            return !this.stateStack.isEmpty()?((StateInfo)this.stateStack.get(this.stateStack.size() - 1)).state:null;
        }
    }

    /**
     * Both log helpers tag with the machine name plus "-SM"; logMsg prints only when DEBUG is on,
     * and logError always prints.
     */
    public final void logMsg(String str) {
        String tag = this.name + "-SM";
        log.info(tag, str);
    }

    public final void logError(String str) {
        String tag = this.name + "-SM";
        log.logError(tag, str);
    }

    /**
     * Move the contents of the temporary stack to the state stack
     * reversing the order of the items on the temporary stack as
     * they are moved.
     *
     * @return index into stateStack where entering needs to start
     */
    public final int moveTempStackToStateStack() {
        int i;
        synchronized(this.stateStack) {
            // The old size is the index of the first newly pushed entry, which is where entering
            // must begin.
            int size = this.stateStack.size();
            for(i = this.tempStateStack.size() - 1; i >= 0; --i) {
                this.stateStack.add(this.tempStateStack.get(i));
            }
            this.tempStateStack.clear();
            return size;
        }
    }

    public String getMessageName(int what) {
        throw null;
    }

    /**
     * 发送Msg.what时使用
     */
    public void sendCommand(int what) {
        // The message is queued behind pending messages and handled later on the looper thread;
        // the overload below carries arg1 with arg2 set to 0.
        this.sendMessage(this.obtainMessage(what));
    }

    public void sendCommand(int what, int arg1) {
        this.sendMessage(this.obtainMessage(what, arg1, 0));
    }

    /**
     * 将"that"状态设置为下一个状态
     */
    public void transitionTo(State state) {
        // Only records the target; the switch happens after the current message finishes dispatch,
        // and a later call before then replaces it.
        this.logMsg("transfer to: " + state);
        this.destState = state;
    }

    public String toString() {
        return LogUtil.newBuilder("name=").append(this.name).append(" state=").append(this.getCurrentState()).toString();
    }


}

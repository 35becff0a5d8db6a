/*
 * A full-screen canvas base that defers state changes: setState stores a requested state name and
 * argument, and a later applyPendingState call hands them to Main.instance.setState once, then
 * clears them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

abstract class BaseCanvas extends FullCanvas implements CommandListener {
    /**
     * Non-null means a request is waiting. applyPendingState resets it to null and pendingValue to
     * -1.
     */
    String pendingState = null;
    int pendingValue = 0;

    BaseCanvas(boolean showSoftKeys) {
        this.setFullScreenMode(true);
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * A second call before applyPendingState overwrites the first, so only the last request is
     * applied.
     */
    final void setState(String state, int arg) {
        StringBuffer sb = new StringBuffer();
        sb.append("SuperState.setState(").append(state).append(", ").append(arg).append(")");
        sb.toString();
        this.pendingState = state;
        this.pendingValue = arg;
    }

    /**
     * Returns true only when a request was waiting. The fields are cleared before
     * Main.instance.setState runs, so a setState made during that call is kept for the next apply.
     */
    final boolean applyPendingState() {
        if (this.pendingState != null) {
            String s = this.pendingState;
            int arg = this.pendingValue;
            this.pendingState = null;
            this.pendingValue = -1;
            Main.instance.setState(s, arg);
            return true;
        } else {
            return false;
        }
    }
}

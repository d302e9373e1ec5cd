/*
 * Keeps a named list of message/code options sorted by the decimal text of each code, with a
 * cursor that advance moves forward and wraps back to the start. The current getters read the
 * option under that cursor. The option list stays null until the first addOption call.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceList {

    private String name;

    private Vector options;

    private int index;

    ChoiceList(String name) {

        // A null name becomes "(name)"; any other name is trimmed.
        this.name = name == null ? "(name)" : name.trim();
        index = 0;
    }

    final String getFirstValue() {

        return options == null ? " " : ((CodeMessage) options.elementAt(0)).message;
    }

    /** Inserts an option, keeping the list ordered by the code's decimal text. */
    final void addOption(String message, int code) {

        int i;
        CodeMessage cm;
        CodeMessage entry;

        if (options == null) {

            options = new Vector();
        }

        cm = new CodeMessage(message, code);

        String num = String.valueOf(cm.code);

        for (i = 0; i < options.size(); i++) {

            entry = (CodeMessage) options.elementAt(i);

            // Codes are compared as strings, so 10 sorts before 9 because "10" < "9". Equal codes
            // go after the existing ones.
            if (num.compareTo(String.valueOf(entry.code)) < 0) {

                options.insertElementAt(cm, i);
                return;
            }
        }

        options.addElement(cm);
    }

    public final String getName() {

        return name;
    }

    public final String getCurrentValue() {

        return ((CodeMessage) options.elementAt(index)).message;
    }

    public final int getCurrentWeight() {

        return ((CodeMessage) options.elementAt(index)).code;
    }

    public final int size() {

        return options == null ? 0 : options.size();
    }

    public final int advance(int index) {

        this.index++;

        // Past the last option the cursor wraps to zero; with three options, 2 becomes 0.
        if (this.index >= options.size()) {

            this.index = 0;
        }

        return this.index;
    }
}

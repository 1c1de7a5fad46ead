package jZip;

import java.awt.Button;
import java.awt.Panel;

// The panel under the help text: its OK button closes the help.
class FooterPanel extends Panel {

    Button b1;

    FooterPanel() {
        b1 = new Button("OK");
        add(b1);
    }
}

/*
 * Callers add rows to body, a one-column grid, through the add methods, and buttons to the bottom
 * row through addButton. They then call centerShow. Afterwards they read the pressed button's
 * label through checkButtonText or checkButtons, and the entered values through the TextField and
 * Choice getters.
 */
package jZip;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// A modal dialog built line by line: texts, text fields and choices above a row of buttons.
// centerShow() blocks until a button closes it; closing its window counts as Cancel.
class DialogManager extends Dialog implements ActionListener {

    Panel body;
    Panel buttons;
    /**
     * Holds the label of the last pressed button; centerShow does not reset it, so a dialog shown
     * again keeps its earlier answer until a new press.
     */
    String buttonText = "Cancel";

    DialogManager(Frame owner, String title) {
        super(owner, title, true);
        // Zero rows with one column lets the grid grow by one equal-height row per added text or
        // line.
        body = new Panel(new GridLayout(0, 1));
        buttons = new Panel();
        add(body, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Hides without touching buttonText, which ends the blocking show and leaves the
                // label as it was.
                hide();
            }
        });
    }

    void addText(String s) {
        body.add(new Label(s));
    }

    void addText2(String s) {
        body.add(new Label(s, Label.CENTER));
    }

    void addButton(String s) {
        Button b = new Button(s);
        // Registers this dialog, so a press reaches actionPerformed, which records the label and
        // closes.
        b.addActionListener(this);
        buttons.add(b);
    }

    void addOKCancelButtons() {
        addButton("OK");
        addButton("Cancel");
    }

    TextField addTextField(String label, String text) {
        TextField tf = new TextField(text, 20);
        addLine(label, tf);
        return tf;
    }

    String getUserText(TextField tf) {
        return tf.getText();
    }

    Choice addChoice(String label) {
        Choice ch = new Choice();
        addLine(label, ch);
        return ch;
    }

    void addLine(String label, Component c) {
        // Left-aligned flow keeps the label and its component side by side within one grid row.
        Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(new Label(label));
        p.add(c);
        body.add(p);
    }

    void addChoiceItem(Choice ch, String s) {
        ch.add(s);
    }

    void setSelectedChoice(Choice ch, int i) {
        ch.select(i);
    }

    int getSelectedChoiceItem(Choice ch) {
        return ch.getSelectedIndex();
    }

    String getSelectedChoiceString(Choice ch) {
        return ch.getSelectedItem();
    }

    void centerShow() {
        // Packing first gives the dialog its preferred size, so the getWidth and getHeight below
        // are the real ones.
        pack();
        Rectangle r = getOwner().getBounds();
        // Centres on the owner: an owner at x 100 and 400 wide with a 200-wide dialog gives x =
        // 100 + (400 - 200) / 2 = 200; a dialog larger than its owner gets a smaller x than the
        // owner's.
        setLocation(r.x + (r.width - getWidth()) / 2, r.y + (r.height - getHeight()) / 2);
        show();
    }

    String checkButtonText() {
        return buttonText;
    }

    // true for OK and any other button but Cancel
    boolean checkButtons() {
        return !buttonText.equals("Cancel");
    }

    public void actionPerformed(ActionEvent ae) {
        // The cast holds because this listener is only added to Buttons in addButton.
        buttonText = ((Button) ae.getSource()).getLabel();
        hide();
    }
}

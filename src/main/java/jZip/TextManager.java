package jZip;

import java.awt.TextArea;

// The text area that shows the help.
class TextManager extends TextArea {

    TextManager(String text, int rows, int columns, int scrollbars) {
        super(text, rows, columns, scrollbars);
    }
}

package jZip;

import java.awt.List;

// The list of a zip's entries: a plain AWT List, so item events hand the index as an Integer.
class ListManager extends List {
}

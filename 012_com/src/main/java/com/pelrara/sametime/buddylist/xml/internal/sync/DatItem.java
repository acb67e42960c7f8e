package com.pelrara.sametime.buddylist.xml.internal.sync;

abstract class DatItem {

  /**
   * Returns the string with spaces replaced with semicolons.
   * 
   * @param s the string to tokenize
   * @return the tokenized string
   */
  protected String tokenize(String s) {
    // Spaces become semicolons because lines are split on spaces; the parsers reverse this.
    return s.replace(' ',';');
  }

  protected abstract String getFileEntry();

}

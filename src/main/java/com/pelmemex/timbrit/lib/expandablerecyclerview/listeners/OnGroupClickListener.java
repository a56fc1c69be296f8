/*
 * Reports a click on a group by its flat position and returns a boolean.
 */
package com.pelmemex.timbrit.lib.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    boolean onGroupClick(int flatPos);
}

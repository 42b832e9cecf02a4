/*
 * Holds one group of the expandable list: a title and the list of TestNames under it, both null
 * until their setters are called.
 */
package com.prisavan.NL;

import java.util.ArrayList;

public class Parent {
    private String title;
    private ArrayList<TestNames> arrayChildren;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<TestNames> getArrayChildren() {
        return arrayChildren;
    }

    public void setArrayChildren(ArrayList<TestNames> arrayChildren) {
        this.arrayChildren = arrayChildren;
    }
}

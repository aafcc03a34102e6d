package org.valnoria.bom.domain;

import android.database.Cursor;

/**
 * Common part of the book's elements: the row id and the display name.
 */
public abstract class BaseElementData {

    private Integer id;
    private String name;

    public BaseElementData() {
    }

    public BaseElementData(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(MLDatabase.CL_ID));
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getShortName();

    public abstract Integer getParentId();
}

/*
 * Serializable holder of a category title and two int image fields.
 */
package com.zenlavo.xhome.models;

import java.io.Serializable;

public class DeviceCategoryModel implements Serializable {
    public int image, icon;
    public String title;
}

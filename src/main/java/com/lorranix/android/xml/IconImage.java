package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/** A home-grid menu icon. */
@Root(strict = false)
public class IconImage extends Image {
}

package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/** A branding image (master or plain brand image). */
@Root(strict = false)
public class BrandInfoImage extends Image {
}

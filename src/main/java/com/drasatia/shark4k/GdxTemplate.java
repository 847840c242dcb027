/*
 * Abstract libGDX application listener with an empty dispose; subclasses must answer needsGL20.
 */
package com.drasatia.shark4k;

import com.badlogic.gdx.ApplicationListener;

public abstract class GdxTemplate implements ApplicationListener {

	public abstract boolean needsGL20();

	@Override
	public void dispose() {
	}
}

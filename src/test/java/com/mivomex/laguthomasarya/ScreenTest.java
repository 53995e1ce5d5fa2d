/*
 * The runner takes one row per screen from screens(), the screen class's simple name, and builds
 * each subclass once per row; the subclass constructor turns that name into the Screens helper.
 */
package com.mivomex.laguthomasarya;

import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * A test that runs on every screen the start screen lists, once each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Screens.built();
	}

	final Screens screens;

	ScreenTest(String name) throws Exception
	{
		screens = new Screens(name);
	}
}

/*
 * Checks that GlideConfiguration.applyOptions sets the builder's decode format to
 * PREFER_ARGB_8888, reading GlideBuilder's decodeFormat field by reflection after making it
 * accessible.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void appliesArgb8888() throws Exception {
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
		new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
		// Tied to this Glide field name; if it is renamed, this line throws NoSuchFieldException.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}

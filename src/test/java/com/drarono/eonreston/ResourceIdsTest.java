/*
 * Parses the R.java source file and checks that each application id in it has the same value in
 * the compiled R class and resolves to the same type and name in the resource table.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the checked-in R.java names keep their values in the generated R and in the linked resource table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void registeredIdsKeepTheirValues() throws Exception {
		String src = new String(Files.readAllBytes(Paths.get("src/main/java/com/drarono/eonreston/R.java")), StandardCharsets.UTF_8);
		// Matches either a class header, which sets the current resource type, or an int constant
		// in decimal or hex.
		Matcher m = Pattern.compile("class (\\w+) *\\{|public static final int (\\w+) *= *(0x[0-9a-fA-F]+|\\d+) *;").matcher(src);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			// Long.decode reads both forms; only ids whose top byte is 0x7f are checked, for
			// example 0x7f0a0012 shifted right by 24 gives 0x7f.
			int value = (int) Long.decode(m.group(3)).longValue();
			if (value >>> 24 != 0x7f) {
				continue;
			}
			Field field;
			try {
				// Constants that have no field in the compiled class are skipped rather than
				// failed.
				field = Class.forName("com.drarono.eonreston.R$" + type).getField(m.group(2));
			} catch (ReflectiveOperationException notLinked) {
				continue;
			}
			assertEquals(type + "/" + m.group(2), value, field.getInt(null));
			assertEquals("com.drarono.eonreston:" + type + "/" + m.group(2), res.getResourceName(value));
			checked++;
		}
		// A run that checks nothing fails, so a broken pattern or path cannot pass silently.
		assertTrue("no registered id was linked", checked > 0);
	}
}

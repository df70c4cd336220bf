/*
 * Loads product.properties from the classpath root once, when the class initializes, and looks up
 * its values by name; a missing resource or a load failure leaves every value null.
 */
package LormeNex;

import java.io.InputStream;
import java.util.Properties;

/**
 * The product's attributes (Version, Edition) from the product.properties resource.
 */
final class AttributeUtil {
	private static final Properties attributes = new Properties();

	static {
		try (InputStream in = AttributeUtil.class.getResourceAsStream("/product.properties")) {
			if (in != null)
				attributes.load(in);
		} catch (Exception e) {
		}
	}

	private AttributeUtil() {
	}

	static String value(String name) {
		return attributes.getProperty(name);
	}
}

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Jetifier, as the Android build runs it (android.enableJetifier): rewrites an AAR that still
 * names the old support library (android.support.*) to the androidx names; libraries that
 * already name androidx are copied as they are. Arguments: in out.
 */
public class Jetify {
	public static void main(String[] args) {
		Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
				false, false, false, false, false, null);
		processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, true);
	}
}

// Build tool: converts a support-library AAR to AndroidX with the served jetifier (run by pom.xml).
import com.android.tools.build.jetifier.core.config.*;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.*;
public class Jet {
  public static void main(String[] a) throws Exception {
    Config cfg = ConfigParser.INSTANCE.loadDefaultConfig();
    // createProcessor4(config, reversed, rewritingSupportLib, useFallback, allowAmbiguous, stripSignatures, dataBindingVersion, timestamps)
    Processor p = Processor.Companion.createProcessor4(cfg, false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
    TransformationResult r = p.transform2(new HashSet<>(List.of(new FileMapping(new File(a[0]), new File(a[1])))), false, false);
    System.out.println(r);
  }
}

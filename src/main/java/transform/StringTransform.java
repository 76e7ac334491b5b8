package transform;

/**
 * The transform that ServerUrls.buildEnvironmentCode applies to a hidden client-key piece. Its
 * working is part of the original build's hidden key handling, which was not supplied with these
 * sources; no transform is made up, so the piece stays empty.
 */
public class StringTransform {

    public static String transform(String value) {
        return "";
    }
}

/*
 * Entry point that passes its command-line arguments unchanged to navigation.WebBuild.main.
 */
package sandbox.webbuild;

public class WebBuild {
    public static void main(String[] args) {
        navigation.WebBuild.main(args);
    }
}

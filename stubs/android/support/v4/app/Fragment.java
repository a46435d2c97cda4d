package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment (not served): the served AndPermission
 * 2.0.0-rc4 names it in overloads that javac must read; nothing in the app uses it.
 */
public class Fragment {
}

package app.billing;

/**
 * Empty placeholder class.
 */
public class UnusedPlaceholder {
}

package common;

/**
 * The name the base module (componentsbase) uses for com.obvotra.components.utils.Logger.
 */
public class Logger extends com.obvotra.components.utils.Logger {
}

/*
 * Declares the option keys a camera configuration can carry. Each Option pairs a string id with
 * the expected value type, such as a UseCaseConfigFactory, an Integer rule or Boolean support
 * flags, and passes null as its third argument.
 */
package app.core;

public interface CameraCoreConfig extends BaseConfig
{
    public static final Option OPTION_USE_CASE_CONFIG_FACTORY = new Option("camerax.core.camera.useCaseConfigFactory", UseCaseConfigFactory.class, null);
    public static final Option OPTION_USE_CASE_COMBINATION_REQUIRED_RULE = new Option("camerax.core.camera.useCaseCombinationRequiredRule", Integer.class, null);
    public static final Option OPTION_SESSION_PROCESSOR = new Option("camerax.core.camera.SessionProcessor", SessionProcessor.class, null);
    public static final Option OPTION_POSTVIEW_SUPPORTED = new Option("camerax.core.camera.isPostviewSupported", Boolean.class, null);
    public static final Option OPTION_CAPTURE_PROCESS_PROGRESS_SUPPORTED = new Option("camerax.core.camera.isCaptureProcessProgressSupported", Boolean.class, null);
}

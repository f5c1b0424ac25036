/*
 * Prepares an option bundle for one of two use cases, analysis (kind 0) or capture (kind 1). The
 * constructor validates the bundle and stamps it with the matching capture type, target class and
 * a default target name. Callers may then edit it through getMutableOptions, and buildOptions
 * wraps it in an AnalysisOptions or CaptureOptions.
 */
package app.core;

import java.util.UUID;

public final class CaptureConfigFactory implements UseCaseOptionsBuilder {

    /**
     * 0 selects analysis and 1 capture; the int constructor only ever stores these two values.
     */
    public int kind;

    public final MutableOptionBundle config;

    public CaptureConfigFactory(int i) {
        // Starts from a newly created bundle and maps any value other than 1 to 0.
        this(MutableOptionBundle.create(), i == 1 ? 1 : 0);
    }

    @Override
    public final MutableOptionSet getMutableOptions() {
        // Both branches hand back the same live bundle, so edits made through it are read by the
        // next buildOptions call.
        switch (this.kind) {
            case 0:
                return this.config;
            default:
                return this.config;
        }
    }

    @Override
    public final UseCaseOptions buildOptions() {
        // Kind 0 builds AnalysisOptions; any other kind builds CaptureOptions from
        // OptionBundle.copyOf of the bundle.
        switch (this.kind) {
            case 0:
                return new AnalysisOptions(OptionBundle.copyOf(this.config));
            default:
                return new CaptureOptions(OptionBundle.copyOf(this.config));
        }
    }

    public CaptureConfigFactory(MutableOptionBundle options, int i) {
        this.kind = i;
        switch (i) {
            case 1: {
                this.config = options;
                Object targetClass = null;
                // A missing option surfaces as IllegalArgumentException and is treated as unset,
                // so only an explicitly different class fails validation.
                try {
                    targetClass = options.retrieve(TargetOptions.TARGET_CLASS);
                } catch (IllegalArgumentException e) {
                    // option not set
                }
                Class cls = (Class) targetClass;
                if (cls != null && !cls.equals(CaptureUseCase.class)) {
                    // Rejects a bundle already aimed at another use case before anything is
                    // written to it.
                    throw new IllegalArgumentException("Invalid target class configuration for " + this + ": " + cls);
                }
                // Capture type and target class are always overwritten, so the bundle ends up
                // describing a capture use case.
                this.config.insert(UseCaseOptions.CAPTURE_TYPE, CaptureKind.IMAGE_CAPTURE);
                options.insert(TargetOptions.TARGET_CLASS, CaptureUseCase.class);
                Object targetName = null;
                try {
                    targetName = options.retrieve(TargetOptions.TARGET_NAME);
                } catch (IllegalArgumentException e) {
                    // option not set
                }
                if (targetName == null) {
                    // A caller-supplied name is kept; otherwise the canonical class name plus a
                    // random UUID gives each default name its own suffix.
                    this.config.insert(TargetOptions.TARGET_NAME, CaptureUseCase.class.getCanonicalName() + "-" + UUID.randomUUID());
                }
                break;
            }
            default: {
                this.config = options;
                Object targetClass = null;
                try {
                    targetClass = options.retrieve(TargetOptions.TARGET_CLASS);
                } catch (IllegalArgumentException e) {
                    // option not set
                }
                Class cls2 = (Class) targetClass;
                // Same check as the capture branch, but the only accepted class is
                // AnalysisUseCase.
                if (cls2 != null && !cls2.equals(AnalysisUseCase.class)) {
                    throw new IllegalArgumentException("Invalid target class configuration for " + this + ": " + cls2);
                }
                this.config.insert(UseCaseOptions.CAPTURE_TYPE, CaptureKind.IMAGE_ANALYSIS);
                options.insert(TargetOptions.TARGET_CLASS, AnalysisUseCase.class);
                Object targetName = null;
                try {
                    targetName = options.retrieve(TargetOptions.TARGET_NAME);
                } catch (IllegalArgumentException e) {
                    // option not set
                }
                if (targetName == null) {
                    options.insert(TargetOptions.TARGET_NAME, AnalysisUseCase.class.getCanonicalName() + "-" + UUID.randomUUID());
                }
                break;
            }
        }
    }
}

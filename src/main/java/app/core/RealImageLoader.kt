/*
 * Builds an image loader whose component pipeline is assembled once in the constructor and whose
 * companion executes single requests. Construction copies the configured interceptors, mappers,
 * keyers, fetcher factories and decoder factories, then appends built-in components, some gated by
 * default extras and the SDK level. It adds a final interceptor bound to this loader and freezes
 * all five lists into an immutable registry. executeRequest ties each request to a lifecycle or
 * the calling job, fills in size, scale and precision defaults, runs the interceptor chain, and
 * hands successful images to the target. Non-cancellation errors inside its try block become error
 * results instead of exceptions.
 */
package app.core

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

class RealImageLoader(val config: ImageLoaderConfig) : ImageLoader {

    /**
     * JvmField keeps this a plain JVM field named "e", which the field updater created in the
     * companion init needs as a volatile int.
     */
    @Volatile
    @JvmField
    var e: Int = 0

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other children.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + LoaderExceptionHandler(CoroutineExceptionHandler))

    val tracker: VpnCoroutineTask

    val registry: JobRegistry

    init {
        val callbacks = LoaderSystemCallbacks(this)
        tracker = VpnCoroutineTask(this)
        val base = config.registry
        val request = ComponentBuilder()

        // start from a copy of the configured components
        request.interceptors = base.interceptors.toMutableList()
        request.mappers = base.mappers.toMutableList()
        request.keyers = base.keyers.toMutableList()
        // mapTo(ArrayList()) yields mutable lists, which the steps below append to.
        request.lazyFetcherFactories = base.fetcherFactories.mapTo(ArrayList()) { Filter(it, 5) }
        request.lazyDecoderFactories = base.decoderFactories.mapTo(ArrayList()) { ClickDispatcher(it, 0) }

        // These names alias the builder's lists rather than copying them, so later adds land in
        // the builder; the registry reads them back through these aliases, except mappers, which
        // come from request.mappers.
        val afterResMappers = request.interceptors
        val afterReqFetchers = request.lazyFetcherFactories
        val afterUriKeyers = request.keyers
        val afterReqDecoders = request.lazyDecoderFactories

        val urls = config.defaults
        // A missing extra defaults to true; a non-Boolean value would make the cast throw.
        val allowResolveResources = urls.extras.values[UriFetcherKey] ?: true
        if (allowResolveResources as Boolean) {
            afterReqFetchers.add(ResourceMapper(16))
            afterReqDecoders.add(ResourceMapper(17))
        }

        request.addMapper(UriKeyer(0), Uri::class)
        request.addMapper(UriKeyer(3), Int::class)
        afterUriKeyers.add(Pair(ResourceKeyer(0), ResourceBox::class))
        request.addFetcher(ImageDecoderHolder(0), ResourceBox::class)
        request.addFetcher(ImageDecoderHolder(4), ResourceBox::class)
        request.addFetcher(ImageDecoderHolder(9), ResourceBox::class)
        request.addFetcher(ImageDecoderHolder(6), Drawable::class)
        request.addFetcher(ImageDecoderHolder(1), Bitmap::class)

        // decoders share one lock sized by the configured parallelism
        val decoderQuality = ((urls.extras.values[QualityKey] ?: 4) as Number).toInt()
        val afterBitmapDecoders = DecodeSemaphore(decoderQuality, 0)
        // This decoder is added only on API 29 and above, when AnimKey is not false and the policy
        // is DEFAULT or DECODER_COMPATIBLE; it lands ahead of the orientation decoder added next.
        if (Build.VERSION.SDK_INT >= 29) {
            val handleAnims = urls.extras.values[AnimKey] ?: true
            if (handleAnims as Boolean) {
                val disallowAnimated = (urls.extras.values[DecoderKey] ?: OrientationPolicy.DEFAULT) as OrientationPolicy
                if (disallowAnimated == OrientationPolicy.DEFAULT || disallowAnimated == OrientationPolicy.DECODER_COMPATIBLE) {
                    afterReqDecoders.add(ClickDispatcher(
                        MapperHolder(afterBitmapDecoders), 1))
                }
            }
        }
        // The orientation decoder factory is added at every SDK level and gets the same policy and
        // the shared semaphore.
        val skipGifs = (urls.extras.values[DecoderKey] ?: OrientationPolicy.DEFAULT) as OrientationPolicy
        afterReqDecoders.add(ClickDispatcher(
            OrientationDecoderFactory(afterBitmapDecoders, skipGifs), 1))

        request.addMapper(UriKeyer(1), File::class)
        request.addFetcher(ImageDecoderHolder(8), ResourceBox::class)
        request.addFetcher(ImageDecoderHolder(3), ByteBuffer::class)
        request.addMapper(UriKeyer(4), String::class)
        request.addMapper(UriKeyer(2), ByteArrayHolder::class)
        afterUriKeyers.add(Pair(ResourceKeyer(1), ResourceBox::class))
        afterUriKeyers.add(Pair(ResourceKeyer(2), ResourceBox::class))
        request.addFetcher(ImageDecoderHolder(7), ResourceBox::class)
        request.addFetcher(ImageDecoderHolder(2), ByteArray::class)
        request.addFetcher(ImageDecoderHolder(5), ResourceBox::class)

        // The loader's own interceptor goes last, after every configured interceptor.
        afterResMappers.add(LoadInterceptor(this, callbacks, tracker))

        registry = JobRegistry(
            ListUtils.toImmutable(afterResMappers),
            ListUtils.toImmutable(request.mappers),
            ListUtils.toImmutable(afterUriKeyers),
            ListUtils.toImmutable(afterReqFetchers),
            ListUtils.toImmutable(afterReqDecoders))
    }

    companion object {
        init {
            AtomicIntegerFieldUpdater.newUpdater(RealImageLoader::class.java, "e")
        }

        @JvmStatic
        suspend fun executeRequest(loader: RealImageLoader, request: ImageRequest): LoadResult {
            val tracker = loader.tracker
            val job = coroutineContext.job
            val basePresenter = request.context
            // An explicit lifecycle in the request extras takes precedence over the context walk.
            var lifecycle = RequestExtras.get(request, LifecycleKey) as Lifecycle?
            if (lifecycle == null) {
                // walk the context wrappers up to the first lifecycle owner
                var ctx: Context? = basePresenter
                // The walk stops at the first LifecycleOwner or at any context that is not a
                // ContextWrapper, including null; a lifecycle-owning activity inside a theme
                // wrapper therefore yields that activity's lifecycle.
                while (true) {
                    if (ctx is LifecycleOwner) {
                        lifecycle = ctx.lifecycle
                        break
                    }
                    if (ctx !is ContextWrapper) {
                        break
                    }
                    ctx = ctx.baseContext
                }
            }
            val delegate: RequestDelegate = if (lifecycle != null) {
                LifecycleRequestDelegate(lifecycle, job)
            } else {
                JobRequestDelegate(job)
            }
            // checkActive runs before the try block, so anything it throws propagates directly and
            // finish is not called.
            delegate.checkActive()

            val builder = RequestBuilder(0)
            builder.context = basePresenter
            builder.defaults = request.defaults
            builder.data = request.data
            builder.target = request.target
            builder.extras = request.extras
            val overrides = request.overrides
            builder.interceptorContext = overrides.interceptorContext
            builder.fetcherContext = overrides.fetcherContext
            builder.decoderContext = overrides.decoderContext
            builder.sizeResolver = overrides.sizeResolver
            builder.scale = overrides.scale
            builder.precision = overrides.precision
            builder.memoryCacheKey = request.memoryCacheKey
            // This replaces the request defaults assigned above, so the loader's configured
            // defaults always win.
            builder.defaults = (tracker.loader as RealImageLoader).config.defaults

            val requested = request.overrides
            val sizeResolver = requested.sizeResolver
            val resolver: SizeSource
            // Example: with no resolver override, DEFAULT is used and, unless precision is
            // overridden, precision becomes INEXACT; an explicit resolver yields EXACT.
            if (sizeResolver == null) {
                resolver = SizeSource.DEFAULT
                builder.sizeResolver = resolver
            } else {
                resolver = sizeResolver
            }
            if (requested.scale == null) {
                builder.scale = request.scale
            }
            if (requested.precision == null) {
                builder.precision = if (sizeResolver == null && resolver == SizeSource.DEFAULT) {
                    SizePrecision.INEXACT
                } else {
                    SizePrecision.EXACT
                }
            }
            val built = builder.build()
            val listener = LoadListener.NONE

            try {
                // Because this check sits inside the try block, missing data becomes an error
                // result rather than a thrown exception.
                if (built.data == EmptyRequestData) {
                    throw MissingRequestDataException("The request's data is null.")
                }
                delegate.start()
                delegate.awaitReady()
                // The request's own placeholder factory is tried first, and the defaults' factory
                // only when the request's factory returns null.
                if (built.target != null && built.placeholderFactory(built) == null) {
                    built.defaults.placeholderFactory(built)
                }
                val size = built.sizeResolver.resolve()
                // The chain runs in the request's interceptor context, with the RequestExecution
                // element added to that context.
                val result = withContext(
                    built.interceptorContext,
                    RequestExecution(built, loader, size, listener, null, 4),
                )
                when (result) {
                    is SuccessLoadResult -> {
                        val target = built.target
                        if (target != null) {
                            target.onSuccess(result.image)
                        }
                    }
                    is ErrorLoadResult -> {}
                }
                return result
            } catch (e: Throwable) {
                // Cancellation is rethrown so the caller's job sees it; every other throwable
                // becomes an error result.
                if (e is CancellationException) {
                    throw e
                }
                return ErrorResults.create(built, e)
            } finally {
                // Runs on every exit from the try block, whether by success, error result or
                // cancellation.
                delegate.finish()
            }
        }
    }
}

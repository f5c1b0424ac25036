/*
 * Runs one of two suspend bodies chosen by variant, keeping each body's state in a shared set of
 * general fields between suspensions. Variant 0 combines several flows. One launched child per
 * flow sends indexed values into a shared channel, and this coroutine keeps the latest value from
 * each flow. It calls the transform with all of them once every flow has produced one. Variant 1
 * starts one async check per subscription entry, awaits the checks in list order, and returns
 * their results as a list. On each resume the label picks where to continue after the locals are
 * restored from the fields.
 */
package app.core

import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.ui.StatisticsFragment
import java.util.concurrent.atomic.AtomicInteger

/**
 * Suspend lambda of two arguments; each constructor fixes the variant and the inputs that create
 * copies into every started instance.
 */
class SubscriptionSyncCoroutine : SuspendLambda, Function2 {
    /**
     * Variant 0: number of flows that have not yet sent a first value, saved across suspensions.
     */
    @JvmField
    var remaining: Int = 0
    /**
     * Variant 0: current round number, kept within byte range and saved across suspensions.
     */
    @JvmField
    var epoch: Int = 0
    /**
     * Resume point: 0 on start, 1 after a receive (variant 0) or an await (variant 1), and 2 or 3
     * after a suspended transform call in variant 0.
     */
    @JvmField
    var label: Int = 0
    /**
     * Holds the scope on start, as set by create; variant 0 then replaces it with the array of
     * latest values, and variant 1 clears it.
     */
    @JvmField
    var scopeOrValues: Any? = null
    /**
     * Variant 0: the shared channel; variant 1: the results list.
     */
    @JvmField
    var channelOrResults: Any? = null
    /**
     * Variant 0: the per-flow epoch bytes; variant 1: the iterator over the deferreds.
     */
    @JvmField
    var epochsOrIterator: Any? = null
    // 0: combines the latest values of several flows, 1: awaits one check per subscription
    @JvmField
    val variant: Int
    /**
     * Variant 0: the source flows; variant 1: the same results list as channelOrResults, appended
     * to on resume.
     */
    @JvmField
    var flowsOrResults: Any? = null
    /**
     * Variant 0: factory for the array passed to the transform; variant 1: the list of key and
     * item pairs. The next two fields likewise hold the transform or fragment, and the collector
     * or BooleanHolder state.
     */
    @JvmField
    val arrayFactoryOrItems: Any?
    @JvmField
    val transformOrFragment: Any?
    @JvmField
    val collectorOrState: Any?

    constructor(
        continuation: Continuation?,
        collector: FlowCollector?,
        arrayFactory: Function0?,
        transform: Function3?,
        flows: Array<Flow>?
    ) : super(2, continuation) {
        variant = 0
        flowsOrResults = flows
        arrayFactoryOrItems = arrayFactory
        // Stored as a SuspendLambda and later called as a Function3 with the collector, the values
        // array and this continuation.
        transformOrFragment = transform as SuspendLambda?
        collectorOrState = collector
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation?): Continuation {
        // Copies the inputs into a new instance bound to completion, so each run starts at label
        // 0, and stores the scope value for invokeSuspend to read.
        when (variant) {
            0 -> {
                val flows = flowsOrResults as Array<Flow>?
                val arrayFactory = arrayFactoryOrItems as Function0?
                val transform = transformOrFragment as SuspendLambda?
                val coroutine = SubscriptionSyncCoroutine(
                    completion,
                    collectorOrState as FlowCollector?,
                    arrayFactory,
                    transform as Function3?,
                    flows
                )
                coroutine.scopeOrValues = value
                return coroutine
            }
            else -> {
                val coroutine = SubscriptionSyncCoroutine(
                    arrayFactoryOrItems as ArrayList<*>?,
                    transformOrFragment as StatisticsFragment?,
                    collectorOrState as BooleanHolder?,
                    completion
                )
                coroutine.scopeOrValues = value
                return coroutine
            }
        }
    }

    /**
     * Casts both arguments, builds a fresh copy through create and runs it with Unit as the
     * incoming result.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val currentVariant = variant
        val coroutineScope = scope as CoroutineScope?
        val continuation = completion as Continuation?
        when (currentVariant) {
            0 -> return (create(coroutineScope, continuation) as SubscriptionSyncCoroutine).invokeSuspend(UnitHolder.INSTANCE)
            else -> return (create(coroutineScope, continuation) as SubscriptionSyncCoroutine).invokeSuspend(UnitHolder.INSTANCE)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? {
        when (variant) {
            0 -> {
                val collector = collectorOrState as FlowCollector?
                val transform = transformOrFragment as SuspendLambda?
                val uninitialized = CoreUtils.UNINITIALIZED
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val resumeLabel = label
                var remainingCount: Int
                val channel: ReceiveChannel
                val epochs: ByteArray
                val latestValues: Array<Any?>
                var received: Any?
                var currentEpoch: Int
                // Label 1 is the resume after receiveCatching: the item, or a ChannelFailed
                // marker, is unwrapped from the ChannelResult.
                if (resumeLabel == 1) {
                    currentEpoch = epoch
                    remainingCount = remaining
                    epochs = epochsOrIterator as ByteArray
                    channel = channelOrResults as Channel
                    latestValues = scopeOrValues as Array<Any?>
                    FlowUtils.throwOnFailure(result)
                    received = (result as ChannelResult).holder
                } else {
                    val previousEpoch: Int
                    if (resumeLabel != 0) {
                        // Labels 2 and 3 resume after a suspended transform; the locals are
                        // restored, and control falls through to start the next epoch and receive.
                        if (resumeLabel != 2 && resumeLabel != 3) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        previousEpoch = epoch
                        remainingCount = remaining
                        epochs = epochsOrIterator as ByteArray
                        channel = channelOrResults as Channel
                        latestValues = scopeOrValues as Array<Any?>
                        FlowUtils.throwOnFailure(result)
                    } else {
                        FlowUtils.throwOnFailure(result)
                        val scope = scopeOrValues as CoroutineScope?
                        remainingCount = (flowsOrResults as Array<Flow>).size
                        // With no flows it returns Unit at once, without launching anything or
                        // calling the transform.
                        if (remainingCount == 0) {
                            val unit: Any? = UnitHolder.INSTANCE
                            return unit
                        }
                        latestValues = arrayOfNulls(remainingCount)
                        // Every entry starts as UNINITIALIZED, so a flow's first value, even a
                        // null one, can be told apart from later values.
                        ArrayUtils.fill(latestValues, uninitialized, 0, remainingCount)
                        // Created with the flow count as its first argument; every launched source
                        // sends into this channel.
                        val resultChannel = Channels.create(remainingCount, null, 6)
                        // Counter starting at the flow count, shared by all launched sources.
                        val activeCount = AtomicInteger(remainingCount)
                        // One collector per source flow, all sending indexed values into the channel
                        for (index in 0 until remainingCount) {
                            Builders.launch(
                                scope,
                                null,
                                null,
                                CombineSourceLambda(flowsOrResults as Array<Flow>, index, activeCount, resultChannel, null),
                                3
                            )
                        }
                        // Epoch bytes start at 0 and the first epoch is 1, so no flow counts as
                        // already seen in the first round.
                        epochs = ByteArray(remainingCount)
                        previousEpoch = 0
                        channel = resultChannel
                    }
                    // Wraps within byte range: after 127 comes -128, and after 0 comes 1.
                    currentEpoch = (previousEpoch + 1).toByte().toInt()
                    scopeOrValues = latestValues
                    channelOrResults = channel
                    epochsOrIterator = epochs
                    remaining = remainingCount
                    epoch = currentEpoch
                    label = 1
                    received = channel.receiveCatching(this)
                    if (received === suspended) {
                        return suspended
                    }
                }
                while (true) {
                    // A failed or closed receive counts as no item, which ends the loop and
                    // completes the body with Unit.
                    if (received is ChannelFailed) {
                        received = null
                    }
                    var item: IndexedItem = received as IndexedItem? ?: break
                    // Drain values that arrived in this epoch; a second value from the same flow waits for the next one
                    while (true) {
                        val index = item.index
                        val previous = latestValues[index]
                        latestValues[index] = item.value
                        if (previous === uninitialized) {
                            // Counts down only on a flow's first value. For example, with 3 flows,
                            // values arriving from flows 0, 0, 2 and 1 bring it to 0 on the
                            // fourth.
                            remainingCount--
                        }
                        // A flow that already delivered in this epoch stops the draining; its
                        // newer value has just been stored, so the transform sees that one.
                        if (epochs[index].toInt() == currentEpoch) {
                            break
                        }
                        epochs[index] = currentEpoch.toByte()
                        // Polls without suspending for more queued values, so updates from several
                        // flows are folded into one transform call.
                        var next = channel.tryReceive()
                        if (next is ChannelFailed) {
                            next = null
                        }
                        item = next as IndexedItem? ?: break
                    }
                    // The transform runs only once every flow has sent at least one value.
                    if (remainingCount == 0) {
                        val factoryResult = (arrayFactoryOrItems as Function0).invoke() as Array<Any?>?
                        if (factoryResult == null) {
                            scopeOrValues = latestValues
                            channelOrResults = channel
                            epochsOrIterator = epochs
                            remaining = remainingCount
                            epoch = currentEpoch
                            label = 2
                            // State is saved with label 2 (label 3 in the other branch) before the
                            // call, because a suspending transform resumes this body through that
                            // label.
                            if ((transform as Function3).invoke(collector, latestValues, this) === suspended) {
                                return suspended
                            }
                        } else {
                            ArrayUtils.copyInto(0, 0, 14, latestValues, factoryResult)
                            scopeOrValues = latestValues
                            channelOrResults = channel
                            epochsOrIterator = epochs
                            remaining = remainingCount
                            epoch = currentEpoch
                            label = 3
                            if ((transform as Function3).invoke(collector, factoryResult, this) === suspended) {
                                return suspended
                            }
                        }
                    }
                    // Starts the next epoch and waits for the next value; a suspended receive
                    // resumes through label 1.
                    currentEpoch = (currentEpoch + 1).toByte().toInt()
                    scopeOrValues = latestValues
                    channelOrResults = channel
                    epochsOrIterator = epochs
                    remaining = remainingCount
                    epoch = currentEpoch
                    label = 1
                    received = channel.receiveCatching(this)
                    if (received === suspended) {
                        return suspended
                    }
                }
                val unit: Any? = UnitHolder.INSTANCE
                return unit
            }
            else -> {
                val scope = scopeOrValues as CoroutineScope?
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val resumeLabel = label
                val savedEpoch: Int
                val savedRemaining: Int
                val iterator: Iterator<*>
                val results: MutableCollection<Any?>
                if (resumeLabel != 0) {
                    if (resumeLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    savedEpoch = epoch
                    savedRemaining = remaining
                    // This is the same list as results, since both fields are set to it before
                    // each await, so the resumed value is appended to the results here.
                    val pending = flowsOrResults as MutableCollection<Any?>
                    iterator = epochsOrIterator as Iterator<*>
                    results = channelOrResults as MutableCollection<Any?>
                    // A failed await is rethrown here and ends the whole body.
                    FlowUtils.throwOnFailure(result)
                    pending.add(result as SubscriptionResult?)
                } else {
                    FlowUtils.throwOnFailure(result)
                    // Each entry is a ValuePair of a String key and a SubscriptionItem.
                    val items = arrayFactoryOrItems as ArrayList<*>
                    val fragment = transformOrFragment as StatisticsFragment?
                    val state = collectorOrState as BooleanHolder?
                    val deferreds = ArrayList<Any?>(CollectionUtils.collectionSizeOrDefault(items, 10))
                    for (entry in items) {
                        val pair = entry as ValuePair
                        val key = pair.first as String?
                        val item = pair.second as SubscriptionItem?
                        deferreds.add(Builders.async(scope, null, SubscriptionCheckLambda(fragment, item, key, state, null), 3))
                    }
                    // Results are filled in item order, not in completion order: three entries
                    // give three results in list order, and an empty list gives an empty result.
                    results = ArrayList(CollectionUtils.collectionSizeOrDefault(deferreds, 10))
                    iterator = deferreds.iterator()
                    savedRemaining = 0
                    savedEpoch = 0
                }
                // Before each await the iterator and results are saved, so a suspended await
                // resumes at label 1 and continues with the next deferred.
                while (iterator.hasNext()) {
                    val deferred = iterator.next() as Deferred
                    // The scope is no longer needed once all children are started, so the field is
                    // cleared.
                    scopeOrValues = null
                    channelOrResults = results
                    epochsOrIterator = iterator
                    flowsOrResults = results
                    remaining = savedRemaining
                    epoch = savedEpoch
                    label = 1
                    val awaited = deferred.await(this)
                    if (awaited === suspended) {
                        return suspended
                    }
                    results.add(awaited as SubscriptionResult?)
                }
                return results as List<*>
            }
        }
    }

    /**
     * Variant 1 constructor: keeps the entry list, plus the fragment and BooleanHolder passed to
     * every check.
     */
    constructor(
        items: ArrayList<*>?,
        fragment: StatisticsFragment?,
        state: BooleanHolder?,
        continuation: Continuation?
    ) : super(2, continuation) {
        variant = 1
        arrayFactoryOrItems = items
        transformOrFragment = fragment
        collectorOrState = state
    }
}

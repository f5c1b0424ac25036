/*
 * Binds a list of server groups to cards in a RecyclerView, one card per group. The list lives in
 * an AsyncListDiffer that diffs off the main thread and sends row changes back to this adapter.
 * Each bind rebuilds the card from its GroupItem: header, validity date, a color theme, one
 * inflated row per server, features, a traffic block built in code, and a limit notice for free
 * groups. Views are reused, so each bind sets or hides every section it owns. Delete, upgrade and
 * server taps are handed to the constructor callbacks or to listener objects.
 */
package app.core

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import app.core.ItemServerGroupBinding
import com.dalrinia.vpn.site.databinding.ItemServerInGroupBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Адаптер для списка GroupItem.
 * Обновления — через [differ] (AsyncListDiffer), без notifyDataSetChanged.
 */
class ServerGroupAdapter(
    val featuresView: HomeFragmentCallback,
    val featureAdapter: HomeFragmentAction,
    val actionListener: HomeFragmentCallback,
    val trafficInfoHolder: HomeFragmentAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the list shown. Callers replace it with differ.submitList, and
     * AdapterListUpdateCallback turns the computed diff into notifyItem calls on this adapter.
     * getItemCount and onBindViewHolder both read differ.currentList, so positions always match
     * the last list the differ applied.
     */
    val differ = AsyncListDiffer<GroupItem>(
        AdapterListUpdateCallback(this),
        AsyncDifferConfig.Builder<GroupItem>(ItemDiffCallback(24))
            .build()
    )

    init {
        // Registered once at construction, so ListChangeListener gets every later change to the
        // current list.
        differ.addListListener(ListChangeListener(this))
    }

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * There is one view type, so every holder made here is a GroupViewHolder. The cast in
     * onBindViewHolder depends on that.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GroupViewHolder(
            this,
            ItemServerGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The shadowing cast fails at once if a holder of another type reaches this adapter.
        val holder = holder as GroupViewHolder
        val group = differ.currentList[position]

        // These three values drive the traffic block, the features block and the free-group notice
        // further down.
        val trafficInfo = group.trafficInfo
        val features = group.features
        val groupType = group.type

        val binding = holder.binding

        binding.run {
            val context = root.context

            tvGroupName.text = group.title

            // ── Описание ────────────────────────────────────────────────────
            tvGroupDescription.apply {
                // An empty description hides the view, so a recycled card does not keep empty
                // space from its previous group.
                val desc = group.description
                text = desc
                visibility = if (desc.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // ── Срок действия ───────────────────────────────────────────────
            val formattedDate = group.validUntil?.takeIf { raw -> raw.isNotBlank() }?.let { raw ->
                val isoFormats = listOf(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                    "yyyy-MM-dd'T'HH:mm:ssX"
                )
                // This formatter has no time zone set, so it prints in the device default zone.
                // The input patterns below parse in UTC, so the printed day can differ from the
                // UTC day near midnight.
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

                // The patterns are tried in order, and the first one that parses wins. A value
                // with milliseconds matches the first pattern, and one without matches the second.
                // X accepts a trailing Z or a numeric offset. If neither pattern parses, the
                // fallback keeps the text before 'T' only when it is exactly ten characters long.
                // Otherwise the result is null.
                isoFormats.firstNotNullOfOrNull { pattern ->
                    try {
                        val inDf = SimpleDateFormat(pattern, Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }
                        // A value that does not fit the pattern throws ParseException. It is
                        // caught below as null, so the next pattern is tried.
                        val date = inDf.parse(raw)
                        date?.let { outputFormat.format(it) }
                    } catch (_: Exception) { null }
                } ?: run {
                    // Fallback: берём только дату (до 'T')
                    raw.substringBefore('T').takeIf { it.length == 10 }
                }
            }

            // A null or blank validUntil, or one that yields no date, hides the whole row and
            // clears its text.
            if (formattedDate != null) {
                layoutValidUntil.visibility = View.VISIBLE
                tvValidUntil.text = formattedDate
            } else {
                layoutValidUntil.visibility = View.GONE
                tvValidUntil.text = ""
            }

            // ── Бейдж активности ────────────────────────────────────────────
            layoutActiveBadge.visibility = if (group.isActive) View.VISIBLE else View.GONE

            // ── Кнопка удаления ─────────────────────────────────────────────
            btnDeleteGroup.apply {
                visibility = if (group.canDelete) View.VISIBLE else View.GONE
                // The listener is set again on every bind, so it always passes the id of the group
                // bound now, not the one this reused view showed before.
                setOnClickListener {
                    actionListener(group.id)
                }
            }

            // ── Цветовая тема по типу группы ────────────────────────────────
            val themeRes = when {
                // isPrimary takes precedence over the type. The inner when has no else, so adding
                // a GroupType value needs a new branch here before this compiles.
                group.isPrimary -> R.drawable.bg_group_primary
                else -> when (groupType) {
                    GroupType.SUBSCRIPTION -> R.drawable.bg_group_subscription
                    GroupType.THIRD_PARTY  -> R.drawable.bg_group_third_party
                    GroupType.FREE         -> R.drawable.bg_group_free
                }
            }
            root.setBackgroundResource(themeRes)

            // ── Серверы ─────────────────────────────────────────────────────
            layoutServers.removeAllViews()
            val inflater = LayoutInflater.from(context)

            // Rows are rebuilt on every bind. The container was emptied just above, so a recycled
            // card does not pile up rows from earlier groups. Each server costs one inflation per
            // bind.
            group.servers.forEachIndexed { index, server ->
                val itemBinding = ItemServerInGroupBinding.inflate(
                    inflater, layoutServers, false
                )
                // Первый элемент без верхнего отступа
                if (index == 0) {
                    (itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                }

                // Read-only applies to the whole group and hides every row's delete button.
                val isReadOnly    = group.readOnly
                val profile       = server.profile
                val isSelected    = server.selected
                val pingText      = server.ping
                // An empty remarks value shows "Server". Any name containing the checked
                // substring, in any letter case, is shown as the fixed display name instead.
                itemBinding.run {
                    // Имя профиля
                    tvServerName.text = profile.remarks.ifEmpty { "Server" }
                        .let { r -> if (r.contains("trusttunnel", ignoreCase = true)) "Lumen Secure Gateway" else r }

                    // Адрес сервера скрыт
                    tvServerAddress.visibility = View.GONE

                    // Пинг
                    if (!pingText.isNullOrEmpty()) {
                        // Null and empty ping strings both hide the ping view.
                        tvPing.text = pingText
                        tvPing.visibility = View.VISIBLE
                    } else {
                        tvPing.visibility = View.GONE
                    }

                    // Индикатор выбора — полоса слева
                    viewSelectedIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

                    // Фон карточки: выбранная строка заметно отличается
                    root.setBackgroundResource(
                        if (isSelected) R.drawable.bg_server_item_selected
                        else            R.drawable.bg_server_item
                    )

                    // Индикатор скорости — цвет по задержке теста
                    val speedMs = MmkvManager.decodeServerAffiliationInfo(server.serverId)?.testDelayMillis
                    // A missing stored record, or a delay of exactly 0, hides the indicator.
                    // Negative delays stay visible and get the fixed error color below.
                    if (speedMs != null && speedMs != 0L) {
                        viewSpeedStatus.visibility = View.VISIBLE
                        // Цвет: зелёный(быстро) → красный(медленно)
                        // от 0ms (зелёный) до 600ms+ (красный)
                        val clamped = speedMs.coerceIn(0, 600)
                        // The hue moves linearly from 120 at 0 ms to 0 at 600 ms and above. For
                        // example, 300 ms clamps to 300, giving (1 − 0.5) × 120 = 60. 900 ms
                        // clamps to 600, giving hue 0.
                        val hue = (1f - clamped / 600f) * 120f // 120=green → 0=red
                        // A negative delay would clamp to 0 and get hue 120, so it is caught here
                        // first and given the fixed parsed color instead. The color is applied
                        // only if the background is a GradientDrawable. Otherwise nothing is
                        // recolored.
                        val color = if (speedMs < 0) Color.parseColor("#F44336") // ошибка теста — красный
                                    else android.graphics.Color.HSVToColor(floatArrayOf(hue, 0.85f, 0.95f))
                        (viewSpeedStatus.background as? android.graphics.drawable.GradientDrawable)
                            ?.setColor(color)
                    } else {
                        viewSpeedStatus.visibility = View.GONE
                    }

                    // Кнопка удаления — только если группа не только для чтения
                    btnDelete.visibility = if (isReadOnly) View.GONE else View.VISIBLE

                    // Недоступный сервер — полупрозрачный и неактивный
                    val isAvailable   = server.isAvailable
                    val isRestricted  = server.isRestricted
                    // A row can be picked only if it is available and not restricted. Any other
                    // row is dimmed to 45% opacity and disabled. A disabled view does not deliver
                    // taps to its click listener, so the handler set below fires only for
                    // selectable rows.
                    val selectable = isAvailable && !isRestricted
                    root.alpha = if (selectable) 1f else 0.45f
                    root.isEnabled = selectable

                    // The handler is built per row with this row's binding, flags, server and the
                    // owning adapter. It is replaced on every bind.
                    root.setOnClickListener(
                        ClickHandler(this, isRestricted, isAvailable, holder.groupItemAdapter, server)
                    )

                    // The delete listener gets the read-only flag as well, even though the button
                    // is already hidden when that flag is set.
                    btnDelete.setOnClickListener(
                        ServerDeleteListener(0, holder.groupItemAdapter, server, isReadOnly)
                    )
                }

                // Rows are added in the order of group.servers. Only the first row has its top
                // margin removed, as set above.
                layoutServers.addView(itemBinding.root)
            }

            // ── Фичи ────────────────────────────────────────────────────────
            if (features.isNotEmpty()) {
                // The title is set on each bind. The content container is filled by
                // UiHelpers.populate from the feature list.
                layoutFeatures.visibility = View.VISIBLE
                tvFeaturesTitle.text = context.getString(R.string.plan_features)
                UiHelpers.populate(layoutFeaturesContent, features)
            } else {
                layoutFeatures.visibility = View.GONE
            }

            // ── Блок трафика ────────────────────────────────────────────────
            layoutTrafficProgress.run {
                val context = root.context
                // The traffic container is emptied first because its children are built in code on
                // every bind. Without this step, recycled cards would stack old blocks.
                removeAllViews()
                // The per-app locale from AppCompatDelegate is used when one is set. An empty
                // list, or a null first entry, falls back to BrowserLauncher.currentLocale().
                val appLocales = AppCompatDelegate.getApplicationLocales()
                val locale = (if (appLocales.isEmpty()) null else appLocales.get(0))
                    ?: BrowserLauncher.currentLocale()
                val dateFormat = java.text.SimpleDateFormat("dd.MM.yyyy", locale)
                // Today's date uses the device default time zone with the chosen locale. It fills
                // the traffic_today label in both branches below.
                val todayStr = dateFormat.format(java.util.Date())

                // Both branches build the same structure: a 1-pixel divider, then a vertical block
                // with the today label, a row holding the usage text plus a right-hand label, and
                // an 8-pixel progress bar. Only the texts, colors and bar drawable differ.
                when (trafficInfo) {
                    is UnlimitedQuota -> {
                        visibility = View.VISIBLE

                        // Разделитель
                        addView(View(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1
                            )
                            setBackgroundColor(context.getColor(R.color.line_divider))
                        })

                        // Блок трафика
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            // Padding, the divider height and the bar height are raw pixel values,
                            // so they do not scale with screen density.
                            setPadding(0, 16, 0, 8)

                            val todayLabel = TextView(context).apply {
                                text = context.getString(R.string.traffic_today, todayStr)
                                setTextColor(context.getColor(R.color.theme_fg))
                                textSize = 12f
                                setPadding(0, 0, 0, 8)
                            }
                            addView(todayLabel)

                            addView(LinearLayout(context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )

                                val usageText = TextView(context).apply {
                                    val b = trafficInfo.usedBytes
                                    // Units are binary: 2^30 bytes for GB, 2^20 for MB and 1024
                                    // for KB. For example, 1572864 bytes shows "1.5 MB" and
                                    // 5368709120 shows "5.00 GB". Zero or negative values show "0
                                    // B". String.format uses the default locale, so the decimal
                                    // mark follows the device.
                                    val readable = when {
                                        b >= 1073741824 -> String.format("%.2f GB", b / 1073741824.0)
                                        b >= 1048576    -> String.format("%.1f MB", b / 1048576.0)
                                        b > 0           -> String.format("%.1f KB", b / 1024.0)
                                        else            -> "0 B"
                                    }
                                    text = "$readable / ∞"
                                    setTextColor(context.getColor(R.color.theme_fg))
                                    textSize = 12f
                                    layoutParams = LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                                    )
                                }
                                addView(usageText)

                                addView(TextView(context).apply {
                                    // On an unlimited plan, the right-hand label is a larger
                                    // infinity sign instead of a percentage.
                                    text = "∞"
                                    setTextColor(context.getColor(R.color.asmo_accent))
                                    textSize = 16f
                                })
                            })

                            // The bar stays at 0 of 100 and is styled only by the unlimited
                            // drawable.
                            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 8
                                ).also { it.topMargin = 8 }
                                max = 100
                                progress = 0
                                progressDrawable = context.getDrawable(R.drawable.progress_unlimited)
                            })
                        })
                    }
                    is PaidTrafficInfo -> {
                        visibility = View.VISIBLE

                        // Разделитель
                        addView(View(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1
                            )
                            setBackgroundColor(context.getColor(R.color.line_divider))
                        })

                        // Блок трафика
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            setPadding(0, 16, 0, 8)

                            val todayLabel = TextView(context).apply {
                                text = context.getString(R.string.traffic_today, todayStr)
                                setTextColor(context.getColor(R.color.theme_fg))
                                textSize = 12f
                                setPadding(0, 0, 0, 8)
                            }
                            addView(todayLabel)

                            addView(LinearLayout(context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )

                                val usageText = TextView(context).apply {
                                    val usedBytes = trafficInfo.usedBytes

                                    // Uses the same thresholds and formats as the unlimited
                                    // branch, so used bytes look the same on both plan types.
                                    fun formatTraffic(bytes: Long): String = when {
                                        bytes >= 1073741824 -> String.format("%.2f GB", bytes / 1073741824.0)
                                        bytes >= 1048576    -> String.format("%.1f MB", bytes / 1048576.0)
                                        bytes > 0           -> String.format("%.1f KB", bytes / 1024.0)
                                        else                -> "0 B"
                                    }

                                    val quotaBytes = trafficInfo.totalBytes
                                    // The quota is coarser than the usage. GB has one decimal and
                                    // MB has none, and anything under 1 MiB prints as raw bytes.
                                    // For example, 10737418240 shows "10.0 GB" and 524288000 shows
                                    // "500 MB".
                                    val quotaTextFormatted = when {
                                        quotaBytes >= 1073741824 -> String.format("%.1f GB", quotaBytes / 1073741824.0)
                                        quotaBytes >= 1048576    -> String.format("%.0f MB", quotaBytes / 1048576.0)
                                        else                     -> "${quotaBytes} B"
                                    }
                                    text = "${formatTraffic(usedBytes)} / $quotaTextFormatted"

                                    // When the limit is reached, the usage text and percentage
                                    // switch to colorDisconnected, and the bar turns red below.
                                    setTextColor(
                                        if (trafficInfo.isLimitReached)
                                            context.getColor(R.color.colorDisconnected)
                                        else
                                            context.getColor(R.color.theme_fg)
                                    )
                                    textSize = 12f
                                    layoutParams = LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                                    )
                                }
                                addView(usageText)

                                addView(TextView(context).apply {
                                    val pct = trafficInfo.usagePercent
                                    // Usage above 100% is shown as 100%, and the same cap is
                                    // applied to the bar below.
                                    text = "${if (pct > 100) 100 else pct}%"
                                    setTextColor(
                                        if (trafficInfo.isLimitReached)
                                            context.getColor(R.color.colorDisconnected)
                                        else
                                            context.getColor(R.color.asmo_accent)
                                    )
                                    textSize = 12f
                                })
                            })

                            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 8
                                ).also { it.topMargin = 8 }
                                max = 100
                                progress = if (trafficInfo.usagePercent > 100) 100 else trafficInfo.usagePercent
                                // Branches are checked top-down, so the first match wins. For
                                // example, 80% without the limit flag gives orange, 55% gives
                                // yellow and 30% gives green. Once the limit flag is set, the bar
                                // is red at any percentage.
                                progressDrawable = when {
                                    trafficInfo.isLimitReached ->
                                        context.getDrawable(R.drawable.progress_red)
                                    trafficInfo.usagePercent >= 90 ->
                                        context.getDrawable(R.drawable.progress_red)
                                    trafficInfo.usagePercent >= 75 ->
                                        context.getDrawable(R.drawable.progress_orange)
                                    trafficInfo.usagePercent >= 50 ->
                                        context.getDrawable(R.drawable.progress_yellow)
                                    else ->
                                        context.getDrawable(R.drawable.progress_green)
                                }
                            })
                        })
                    }
                }
            }

            // ── Inline-блок для FREE ────────────────────────────────────────
            layoutTrialInfo.visibility = View.GONE

            if (groupType == GroupType.FREE) {
                // Only PaidTrafficInfo can report a reached limit. Unlimited and other traffic
                // types never show the notice.
                val isLimitReached = when (trafficInfo) {
                    is PaidTrafficInfo -> trafficInfo.isLimitReached
                    is UnlimitedQuota -> false
                    else -> false
                }

                // The notice also needs ClientPolicy.INSTANCE.showLimitSpeedNotice; without it the block
                // stays hidden even at the limit.
                if (isLimitReached && ClientPolicy.INSTANCE.showLimitSpeedNotice) {
                    layoutLimitReached.visibility = View.VISIBLE
                    tvLimitReachedMessage.text = context.getString(R.string.limit_reached_message)

                    // For PaidTrafficInfo, the label defaults to "00:00 (UTC+4)" and keeps that
                    // value when resetAt is null or empty, or when parsing fails. Any other
                    // traffic type gets a plain "00:00" with no zone label.
                    val resetTimeStr = if (trafficInfo is PaidTrafficInfo) {
                        val resetAt = trafficInfo.resetAt
                        // Сервер отдаёт resetAt в UTC — конвертируем в Asia/Yerevan для отображения
                        val PAYMENT_TD = "Asia/Yerevan"
                        val DISPLAY_LABEL = "UTC+4"
                        var resetLabel = "00:00 ($DISPLAY_LABEL)"
                        // First ".000Z" and then any remaining "Z" are removed.
                        // DateFormat.parse(String) ignores text after the seconds, so other
                        // fractional parts are dropped too. The value is then read as UTC.
                        if (!resetAt.isNullOrEmpty()) {
                            try {
                                val sdfOut = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                // Удаляем суффиксы .000Z и Z перед разбором
                                val rawClean = resetAt
                                    .replace(".000Z", "")
                                    .replace("Z", "")
                                val parsed = sdfOut.parse(rawClean)
                                if (parsed != null) {
                                    val appLocales = AppCompatDelegate.getApplicationLocales()
                                    val locale = (if (appLocales.isEmpty()) null else appLocales.get(0))
                                        ?: BrowserLauncher.currentLocale()
                                    // The parsed instant is printed as hours and minutes in the
                                    // fixed PAYMENT_TD zone, with the chosen locale, and is always
                                    // followed by the DISPLAY_LABEL text.
                                    val timeFormat = SimpleDateFormat("HH:mm", locale).apply {
                                        timeZone = TimeZone.getTimeZone(PAYMENT_TD)
                                    }
                                    // Конвертируем полученное UTC-время в Asia/Yerevan для отображения
                                    resetLabel = "${timeFormat.format(parsed)} ($DISPLAY_LABEL)"
                                }
                            } catch (_: Exception) {
                            }
                        }
                        resetLabel
                    } else {
                        "00:00"
                    }
                    // The reset text is inserted into the localized limit_reset_at string.
                    tvLimitResetTime.text = context.getString(R.string.limit_reset_at, resetTimeStr)

                    // The upgrade button shows unless the group sets hideUpgrade. Tapping it
                    // invokes trafficInfoHolder with no arguments.
                    val trialGroup = !group.hideUpgrade
                    btnUpgradePremium.visibility = if (trialGroup) View.VISIBLE else View.GONE
                    btnUpgradePremium.setOnClickListener {
                        trafficInfoHolder()
                    }
                } else {
                    // Hidden whenever the notice does not apply, so a recycled card never keeps a
                    // notice from another group.
                    layoutLimitReached.visibility = View.GONE
                }
            } else {
                layoutLimitReached.visibility = View.GONE
            }

            // The trial block above and this upsell block are hidden on every bind, whatever the
            // group holds.
            layoutUpsell.visibility = View.GONE
        }

    }

}

/**
 * Keeps the card's generated binding for onBindViewHolder, and a reference to the adapter that
 * created it. Server row click and delete listeners receive that adapter.
 */
class GroupViewHolder(
    val groupItemAdapter: ServerGroupAdapter,
    val binding: ItemServerGroupBinding
) : RecyclerView.ViewHolder(binding.root) {
}

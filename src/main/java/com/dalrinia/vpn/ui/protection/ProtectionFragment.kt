/*
 * Builds and refreshes the protection tab entirely in code: a status header, one card per
 * protection kind with a switch or a lock, today/total counters and a weekly chart, and then
 * either a note or a premium block. onViewCreated finds the cards container, seeds the server
 * response and the subscription flag, and calls refreshContent, the one place that maps the
 * current state onto views. refreshContent rebuilds the card tree only when the free/paid layout
 * flips or the container is empty. Otherwise it only rewrites texts, colours, switches and charts
 * reached through headerViews and kindRows. loadDays merges stored day counters with the
 * response's days off the main thread and redraws when they change, and a switch change goes
 * through ProtectionSync followed by a forced reload.
 */
package com.dalrinia.vpn.ui.protection

import app.core.ProtectionStatusTask
import app.core.ClickDispatcher
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.dalrinia.vpn.handler.ProtectionKind
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.ProtectionUi
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ProtectionDay
import com.dalrinia.vpn.subscription.ProtectionResponse
import com.dalrinia.vpn.viewmodel.MainViewModel

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.core.InsetsHelper
import com.dalrinia.vpn.handler.ProtectionDayStore
import com.dalrinia.vpn.handler.ProtectionEvents
import app.WeekChartView

/** Вкладка «Защита»: шапка состояния, карточки категорий и недельные графики. */
class ProtectionFragment : Fragment() {

    private val viewModel: MainViewModel by viewModels()

    /**
     * Held by the fragment, not the view, so it outlives view recreation. Each successful toggle
     * replaces it, and it feeds the screen choice, switch states and totals.
     */
    internal var protectionResponse: ProtectionResponse? = null
    internal var toggleJob: kotlinx.coroutines.Job? = null
    /**
     * Mirrors viewModel.vpnActive, with null counted as false, and is passed to
     * ProtectionUi.screen on every refresh.
     */
    private var isSubscribed: Boolean = false
    /**
     * Kind whose switch change is in flight. While it is set, refreshContent leaves that switch's
     * checked state alone, and it is reset to null once the toggle call returns.
     */
    private var lastKind: ProtectionKind? = null

    /**
     * Merged per-day series; refreshContent treats the last element as today and earlier ones as
     * consecutive past days.
     */
    private var days: List<ProtectionDay> = emptyList()
    /**
     * Starts true until loadDays reads ProtectionEvents.filterActive on the IO dispatcher.
     */
    private var vpnEnabled: Boolean = true

    private var cardsContainer: LinearLayout? = null
    /**
     * Layout the current cards were built for; null means nothing is built yet, which forces a
     * full rebuild on the next refresh.
     */
    private var lastWasFree: Boolean? = null
    private var headerViews: HeaderViews? = null
    /**
     * Filled by buildKindCard in card order and cleared before each rebuild, so it only ever holds
     * rows of the cards currently on screen.
     */
    private val kindRows: MutableList<KindRow> = ArrayList(3)
    private var noteView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_protection, container, false)

    /**
     * Dropping the view references makes refreshContent return early until the next onViewCreated,
     * and resetting lastWasFree makes the next view get a full build instead of reusing stale
     * rows.
     */
    override fun onDestroyView() {
        cardsContainer = null
        lastWasFree = null
        headerViews = null
        kindRows.clear()
        noteView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        InsetsHelper.enableEdgeToEdge(viewLifecycleOwner, view.findViewById<View>(R.id.protectionScroll))
        cardsContainer = view.findViewById(R.id.protectionCards)
        // A response already held from an earlier view wins; the cached sync state is only the
        // fallback and may itself be null, which every reader below handles.
        protectionResponse = protectionResponse ?: ProtectionSync.cachedState()
        isSubscribed = viewModel.vpnActive.value == true
        // Each vpnActive change re-runs refreshContent; since the layout only rebuilds when the
        // free/paid split flips, repeated calls just rewrite values.
        viewModel.vpnActive.observe(viewLifecycleOwner) {
            isSubscribed = it == true
            refreshContent()
        }
        // Draws the known state right away, before the day counters have been read.
        refreshContent()

        // Счётчики читаем с IO в lifecycleScope фрагмента.
        viewLifecycleOwner.lifecycleScope.launch {
            // force = false lets an unchanged result skip the redraw.
            loadDays(force = false)
        }
        // The server state while resumed: loaded once, then the counters polled (nothing started it).
        viewLifecycleOwner.lifecycleScope.launch { ProtectionStatusTask(this@ProtectionFragment, 2).run() }
    }

    /**
     * Reads stored counters and the VPN filter flag together on the IO dispatcher, merges them
     * with the response's days for today's date, and then redraws on the main thread only when
     * something changed or force is set.
     */
    internal suspend fun loadDays(force: Boolean) {
        val (stats, enabled) = withContext(Dispatchers.IO) { Pair(ProtectionDayStore.load(), ProtectionEvents.filterActive()) }
        val merged = ProtectionUi.INSTANCE.mergeDays(protectionResponse?.days, stats, LocalDate.now())
        // Example: if the merged list equals the current days and the flag is unchanged, the views
        // are not touched; after a toggle force is true, so the switch and header still resync to
        // the new response.
        if (!force && merged == days && enabled == vpnEnabled) return
        days = merged
        vpnEnabled = enabled
        refreshContent()
    }

    /**
     * Chooses a screen from response, subscription and VPN flag, rebuilds the card tree if needed,
     * then writes header, per-kind rows and note visibility from the current fields.
     */
    private fun refreshContent() {
        val cards = cardsContainer ?: return
        val screen = ProtectionUi.INSTANCE.screen(protectionResponse, isSubscribed, vpnEnabled)
        val isFree = screen == ProtectionUi.Screen.FREE
        // Example: on the first call lastWasFree is null, so a rebuild runs; a later call with the
        // same isFree and cards present reuses them; a switch from paid to FREE rebuilds.
        val structureOk = lastWasFree == isFree && cards.childCount != 0
        if (!structureOk) {
            val context = cards.context
            // Clearing kindRows and the header references here is required because buildKindCard
            // appends to kindRows, and stale rows would point at removed views.
            cards.removeAllViews()
            kindRows.clear()
            headerViews = null
            noteView = null
            lastWasFree = isFree

            // The FREE layout has no header, so headerViews stays null and the header update below
            // is skipped.
            if (!isFree) {
                headerViews = buildHeaderCard().also {
                    it.layout.layoutParams = topMarginParams(10)
                    cards.addView(it.layout)
                }
            }

            cards.addView(buildKindCard(ProtectionKind.ADS, isFree))
            cards.addView(buildKindCard(ProtectionKind.TRACKERS, isFree))
            // Only the paid layout gets the adult card; the free layout shows ads and trackers
            // with locks, plus the premium block.
            if (!isFree) cards.addView(buildKindCard(ProtectionKind.ADULT, isFree))

            if (isFree) {
                cards.addView(buildPremiumBlock())
            } else {
                val note = createText(context.getString(R.string.protection_note), 12f, R.color.prot_t3, false)
                note.setPadding(dp(8), dp(4), dp(8), 0)
                note.setLineSpacing(dp(2).toFloat(), 1f)
                noteView = note
                cards.addView(note, topMarginParams(10))
            }
        }

        // Picks title, subtitle, background, icon and tint for the screen; any screen other than
        // FAIL, VPN_OFF and OFF is shown as the active state.
        headerViews?.let { hv ->
            val title: String
            val sub: String
            val bgRes: Int
            val iconRes: Int
            val tintRes: Int
            when (screen) {
                ProtectionUi.Screen.FAIL -> {
                    title = getString(R.string.protection_fail_title)
                    sub = getString(R.string.protection_fail_sub)
                    bgRes = R.color.prot_red_bg
                    iconRes = R.drawable.ic_prot_shield_alert
                    tintRes = R.color.prot_red
                }
                ProtectionUi.Screen.VPN_OFF -> {
                    title = getString(R.string.protection_vpn_title)
                    sub = getString(R.string.protection_vpn_sub)
                    bgRes = R.color.prot_gray_bg
                    iconRes = R.drawable.ic_prot_shield_outline
                    tintRes = R.color.prot_t3
                }
                ProtectionUi.Screen.OFF -> {
                    title = getString(R.string.protection_off_title)
                    sub = getString(R.string.protection_off_sub)
                    bgRes = R.color.prot_gray_bg
                    iconRes = R.drawable.ic_prot_shield_outline
                    tintRes = R.color.prot_t3
                }
                else -> {
                    title = getString(R.string.protection_on_title)
                    // The separator depends on the language code of the active locale, and the
                    // subtitle joins the localized titles of the working modes with it.
                    val sep = ProtectionUi.INSTANCE.separator(currentLocale().language)
                    sub = getString(
                        R.string.protection_on_modes,
                        ProtectionUi.INSTANCE.workingModes(protectionResponse).joinToString(sep) { getString(kindTitleRes(it)) }
                    )
                    bgRes = R.color.prot_green_bg
                    iconRes = R.drawable.ic_prot_shield_check
                    tintRes = R.color.prot_green
                }
            }
            // OFF and VPN_OFF are the neutral states that get the gray line colour on the card
            // border.
            val neutral = screen == ProtectionUi.Screen.OFF || screen == ProtectionUi.Screen.VPN_OFF

            // Нейтральные состояния — серая рамка, иначе цвет состояния.
            val card = hv.layout
            // Restrokes the GradientDrawable that createCard set; as? simply skips the border
            // update if the background is something else.
            val cardBg = card.background as? GradientDrawable
            cardBg?.setStroke(dp(2), resolveColor(if (neutral) R.color.prot_line else tintRes))
            // A new drawable on each refresh lets the badge colour follow the screen.
            hv.frame.background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(resolveColor(bgRes))
            }
            hv.icon.setImageResource(iconRes)
            hv.icon.imageTintList = ColorStateList.valueOf(resolveColor(tintRes))
            // Text is compared first so an unchanged title is not set again.
            if (hv.title.text != title) hv.title.text = title
            hv.title.setTextColor(resolveColor(if (screen == ProtectionUi.Screen.FAIL) R.color.prot_red else R.color.theme_fg))
            if (hv.subtitle.text != sub) hv.subtitle.text = sub
        }

        // Updates each built card in place: subtitle, switch, counters and chart.
        for (row in kindRows) {
            val sw = when (row.kind) {
                ProtectionKind.ADS -> protectionResponse?.ads
                ProtectionKind.TRACKERS -> protectionResponse?.trackers
                ProtectionKind.ADULT -> protectionResponse?.adult
            }
            val tint = when (row.kind) {
                ProtectionKind.ADS -> R.color.prot_ads
                ProtectionKind.TRACKERS -> R.color.prot_trk
                ProtectionKind.ADULT -> R.color.prot_kids
            }
            // Only the adult card has a kids state; null for other kinds falls through to the
            // kind's default subtitle.
            val kidsState = if (row.kind == ProtectionKind.ADULT) ProtectionUi.INSTANCE.kids(sw) else null
            val subText = when (kidsState) {
                ProtectionUi.Kids.OFF -> getString(R.string.protection_kids_off)
                ProtectionUi.Kids.PENDING -> getString(R.string.protection_kids_pending)
                else -> when (row.kind) {
                    ProtectionKind.ADS -> getString(R.string.protection_ads_sub)
                    ProtectionKind.TRACKERS -> getString(R.string.protection_trk_sub)
                    ProtectionKind.ADULT -> getString(R.string.protection_kids_sub)
                }
            }
            if (row.sub.text != subText) row.sub.text = subText
            // Only the PENDING kids state uses the kids accent; every other case uses the
            // secondary text colour.
            row.sub.setTextColor(resolveColor(if (kidsState == ProtectionUi.Kids.PENDING) R.color.prot_kids else R.color.prot_t2))
            row.toggle?.let { toggle ->
                val next = sw?.chosen == true
                // Тумблер, который сейчас переключается, не перетираем; слушатель снимаем, чтобы не вызвать его программно.
                if (lastKind != row.kind && toggle.isChecked != next) {
                    toggle.setOnCheckedChangeListener(null)
                    toggle.isChecked = next
                }
                // The switch is usable only when the response says canToggle is true; a null
                // response disables it.
                toggle.isEnabled = protectionResponse?.canToggle == true
                // The listener is re-created on every refresh, capturing this row's kind.
                toggle.setOnCheckedChangeListener { _, isChecked ->
                    lastKind = row.kind
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Any failure is swallowed and the previous response kept; lastKind is
                        // still reset and a forced reload redraws, so the switch returns to the
                        // response's chosen value. The coroutine runs in the view's scope and
                        // stops with it.
                        runCatching { ProtectionSync.toggle(requireContext(), row.kind, isChecked) }.getOrNull()?.let { protectionResponse = it }
                        lastKind = null
                        loadDays(force = true)
                    }
                }
            }
            // One value per day for this kind; today is the last one, or 0 when the series is
            // empty.
            val values = days.map { ProtectionUi.INSTANCE.valueOf(it, row.kind) }
            val todayValue = values.lastOrNull() ?: 0L
            row.today.text = NumberFormat.getIntegerInstance(currentLocale()).format(todayValue)
            // The total comes from ProtectionUi.total combining the response with the merged days.
            row.total.text = NumberFormat.getIntegerInstance(currentLocale()).format(ProtectionUi.INSTANCE.total(protectionResponse, days, row.kind))
            val seriesSize = values.size
            val locale = currentLocale()
            val date = LocalDate.now()
            // Labels run oldest first. Example: with 7 values, i = 0 gives daysAgo 6, the short
            // weekday name six days back with a capital first letter, and i = 6 gives the
            // localized "today" string.
            val keys = (0 until seriesSize).map { i ->
                val daysAgo = seriesSize - 1 - i
                if (daysAgo == 0) {
                    getString(R.string.protection_day_today)
                } else {
                    val day = date.minusDays(daysAgo.toLong())
                    day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
                        .replaceFirstChar { it.titlecase(locale) }
                }
            }
            row.weekChart.weekValues = values
            row.weekChart.days = keys
            row.weekChart.caption = NumberFormat.getIntegerInstance(currentLocale()).format(todayValue)
            row.weekChart.tint = resolveColor(tint)
            // Gives the chart a spoken summary pairing each label with its value, such as "Mon: 3,
            // Today: 5".
            row.weekChart.setContentDescription(
                keys.zip(values).joinToString(separator = ", ") { "${it.first}: ${it.second}" }
            )
            row.weekChart.invalidate()
        }
        // INVISIBLE rather than GONE keeps the note's space, so the layout does not jump when the
        // FAIL screen comes and goes.
        noteView?.visibility = if (screen == ProtectionUi.Screen.FAIL) View.INVISIBLE else View.VISIBLE
    }

    // ─────────── построение карточек(динамически) ───────────

    private data class HeaderViews(
        val layout: LinearLayout,
        val frame: FrameLayout,
        val icon: ImageView,
        val title: TextView,
        val subtitle: TextView,
    )

    /**
     * One built kind card; toggle is null on the free layout, where a lock is shown instead.
     */
    private data class KindRow(
        val kind: ProtectionKind,
        val sub: TextView,
        val toggle: SwitchCompat?,
        val today: TextView,
        val total: TextView,
        val weekChart: WeekChartView,
    )

    /** Шапка защиты: бейдж с иконкой + заголовок/подзаголовок. */
    private fun buildHeaderCard(): HeaderViews {
        /**
         * Starts with the line-colour border and empty texts; refreshContent fills in colours,
         * icon and texts, and the subtitle's two-line minimum keeps the card height steady between
         * states.
         */
        val ctx = requireContext()
        val card = createCard(R.color.prot_line).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        val icon = ImageView(ctx)
        val frame = FrameLayout(ctx).apply {
            addView(icon, FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(dp(46), dp(46))
        }
        card.addView(frame)

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val title = createText("", 17f, R.color.theme_fg, bold = true).apply {
            maxLines = 1
        }
        val subtitle = createText("", 13f, R.color.prot_t2, bold = false).apply {
            minLines = 2
        }
        text.addView(title)
        text.addView(subtitle, topMarginParams(2))
        /**
         * Zero width with weight 1 lets the text column take all width left of the 46dp badge.
         */
        card.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(14) })

        return HeaderViews(card, frame, icon, title, subtitle)
    }

    /** Карточка категории: иконка, тумблер (или замок для free), «Сегодня/Всего», заголовок недели и график. */
    private fun buildKindCard(kind: ProtectionKind, isFree: Boolean): LinearLayout {
        // Registers its views in kindRows as a side effect, so it must only be called after
        // refreshContent has cleared that list.
        val context = requireContext()
        val accent = resolveColor(
            when (kind) {
                ProtectionKind.ADS -> R.color.prot_ads
                ProtectionKind.TRACKERS -> R.color.prot_trk
                ProtectionKind.ADULT -> R.color.prot_kids
            }
        )
        val card = createCard(R.color.prot_line)

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Иконка категории в скруглённом полупрозрачном бейдже цвета категории.
        val iconRes = when (kind) {
            ProtectionKind.ADS -> R.drawable.ic_prot_ads
            ProtectionKind.TRACKERS -> R.drawable.ic_prot_trk
            ProtectionKind.ADULT -> R.drawable.ic_prot_kids
        }
        row.addView(
            FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    // Alpha 33 out of 255 makes the badge about 13% opaque over the card
                    // background.
                    setColor(ColorUtils.setAlphaComponent(accent, 33))
                }
                addView(
                    ImageView(context).apply {
                        setImageResource(iconRes)
                        imageTintList = ColorStateList.valueOf(accent)
                    },
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
                )
            },
            LinearLayout.LayoutParams(dp(40), dp(40))
        )

        val textCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val main = createText(getString(kindTitleRes(kind)), 17f, R.color.theme_fg, bold = true)
        val sub = createText("", 13f, R.color.prot_t2, bold = false)
        textCol.addView(main)
        textCol.addView(sub, topMarginParams(2))
        row.addView(textCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12); marginEnd = dp(8) })

        // На бесплатном тарифе вместо тумблера — замок.
        var toggle: SwitchCompat? = null
        if (isFree) {
            row.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_lock_24dp)
                    imageTintList = ColorStateList.valueOf(resolveColor(R.color.prot_t3))
                },
                LinearLayout.LayoutParams(dp(22), dp(22))
            )
        } else {
            // The switch only gets a content description here; its checked state, enabled flag and
            // listener are set by refreshContent.
            toggle = SwitchCompat(context).apply {
                contentDescription = getString(kindTitleRes(kind))
            }
            row.addView(toggle)
        }
        card.addView(row)

        val divider = View(context).apply { setBackgroundColor(resolveColor(R.color.prot_line)) }
        card.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10) })
        val stats = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val todayV = addStatColumn(stats, getString(R.string.protection_today))
        val totalV = addStatColumn(stats, getString(R.string.protection_total))
        card.addView(stats, topMarginParams(8))
        card.addView(createText(getString(R.string.protection_week), 12f, R.color.prot_t3, bold = true), topMarginParams(8))
        // On the free layout the chart is drawn at 35% opacity.
        val chart = WeekChartView(context).apply { alpha = if (isFree) 0.35f else 1f }
        card.addView(chart, topMarginParams(4))

        // The returned card carries a 10dp top margin so cards are spaced evenly in the container.
        kindRows += KindRow(kind, sub, toggle, todayV, totalV, chart)
        return card.apply { layoutParams = topMarginParams(10) }
    }

    /** Блок покупки премиума для бесплатного тарифа. */
    private fun buildPremiumBlock(): LinearLayout {
        // Green-bordered card with centred title, subtitle and a 50dp rounded button; its click
        // goes to ClickDispatcher.
        val ctx = requireContext()
        val card = createCard(R.color.prot_green).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val title = createText(getString(R.string.protection_premium_title), 17f, R.color.theme_fg, bold = true).apply {
            gravity = Gravity.CENTER
        }
        card.addView(title)
        val sub = createText(getString(R.string.protection_premium_sub), 13f, R.color.prot_t2, bold = false).apply {
            gravity = Gravity.CENTER
        }
        card.addView(sub, topMarginParams(4))
        val button = TextView(ctx).apply {
            text = getString(R.string.protection_premium_btn)
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            textSize = 17f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(25).toFloat()
                setColor(resolveColor(R.color.prot_green))
            }
            setOnClickListener(ClickDispatcher(this@ProtectionFragment, 20))
        }
        card.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(10) })
        card.layoutParams = topMarginParams(10)
        return card
    }

    /** Карточка с фоном и цветной рамкой. */
    private fun createCard(strokeColorRes: Int): LinearLayout {
        // Vertical card with a rounded fill and 2dp border; refreshContent later recolours that
        // border on the header card through the same GradientDrawable.
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(resolveColor(R.color.prot_card))
                setStroke(dp(2), resolveColor(strokeColorRes))
            }
        }
        return card
    }

    /** Колонка статистики: подпись и крупный счётчик. */
    private fun addStatColumn(row: LinearLayout, label: String): TextView {
        // Shows "0" until refreshContent writes the formatted counter.
        val value = createText("0", 21f, R.color.theme_fg, bold = true).apply {
            maxLines = 1
        }
        val column = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(createText(label, 12f, R.color.prot_t3, bold = true))
            addView(value)
        }
        // Zero width with weight 1 gives each stat column an equal share of the row.
        row.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return value
    }

    /** Заголовок категории. */
    private fun kindTitleRes(kind: ProtectionKind): Int = when (kind) {
        ProtectionKind.ADS -> R.string.protection_ads
        ProtectionKind.TRACKERS -> R.string.protection_trk
        ProtectionKind.ADULT -> R.string.protection_kids
    }

    private fun createText(text: String, sizeSp: Float, colorRes: Int, bold: Boolean): TextView = TextView(requireContext()).apply {
        setText(text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(resolveColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun resolveColor(colorRes: Int): Int = requireContext().getColor(colorRes)

    /**
     * Converts dp to pixels and truncates. Example: at density 2.75, dp(2) is 5.5 and becomes 5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun topMarginParams(topDp: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(topDp) }

    /** Активная локаль приложения(в т.ч. переопределённая per-app). */
    private fun currentLocale(): Locale {
        // From API 24 the configuration's locale list is read, before that its single locale; the
        // first entry wins, and the default locale is used if there is none.
        val config = resources.configuration
        val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleListCompat.wrap(config.locales)
        } else {
            LocaleListCompat.create(config.locale)
        }
        return locales[0] ?: Locale.getDefault()
    }

    private fun premium() = Unit
}

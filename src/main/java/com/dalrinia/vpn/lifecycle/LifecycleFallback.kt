/*
 * Holds a built-in set of lifecycle screens that can be looked up by string id, for use when no
 * other screen definitions are at hand. The whole set is built lazily inside `response` on first
 * access. `screen` only reads from that one shared value. Each screen is an ordered list of typed
 * sections, and the order of sections in a list is the order in which they are declared. Text
 * fields keep placeholders in braces, such as `{usedH}` or `{endDate}`, exactly as written;
 * nothing in this object fills them in.
 */
package com.dalrinia.vpn.lifecycle

/**
 * As a Kotlin `object`, it has a single instance, so every caller of `screen` or `response` gets
 * the same map and the same section lists.
 */
object LifecycleFallback {

    /**
     * Returns the screen stored under `screenId`, or null when the id has no entry. Lookup is
     * exact and case-sensitive: "welcome_ru" matches, while "WELCOME_RU" returns null.
     */
    fun screen(screenId: String): LifecycleScreen? {
        // `screens` is declared nullable, so this guard stays correct if it is ever null. The
        // value built below always passes a non-empty map, so with it this branch never returns.
        val screens = response.screens ?: return null
        // A plain map lookup, so an unknown id returns null rather than throwing.
        return screens[screenId]
    }

    /**
     * `by lazy` uses the default synchronized mode, so the block runs once, on the first read of
     * `response` or the first call to `screen`. Later reads reuse the same objects, which means
     * any edit to these lists is only seen after a process restart.
     */
    val response: LifecycleScreensResponse by lazy {
        // Each section id takes the form "scrN.sM", and ids are unique across all screens. The
        // type string (for example "hero", "callout" or "button_primary") and the `buttonAction`
        // value ("enter_app", "open_paywall" or "close") are plain strings, so a typo fails
        // silently rather than at compile time.
        val sections1 = listOf(
            LifecycleSection(id = "scr1.s1", type = "hero"),
            LifecycleSection(id = "scr1.s2", type = "title", text = "Добро пожаловать"),
            LifecycleSection(id = "scr1.s3", type = "subtitle", text = "Без лимитов. Без логов. Без рекламы."),
            LifecycleSection(id = "scr1.s4", type = "callout", text = "Первые {startDays} дня — расширенный доступ ({startH}/день), чтобы всё протестировать"),
            LifecycleSection(id = "scr1.s5", type = "paragraph", text = "Дальше — Basic {basicH}/день на каждый день, или Premium без ограничений"),
            LifecycleSection(id = "scr1.s6", type = "button_primary", buttonText = "Начать", buttonAction = "enter_app")
        )
        val res = LifecycleScreen(sections = sections1)
        // `to` builds the `Pair` from key to screen that `mapOf` consumes at the end of this
        // block.
        val screen1 = "welcome_ru" to res

        // The "card" section fills in `{usedH}`, `{limitH}` and `{daysLeft}` elsewhere. The
        // "progress" section has no text, so whatever draws it must get its values from another
        // source.
        val sections2 = listOf(
            LifecycleSection(id = "scr2.s1", type = "hero"),
            LifecycleSection(id = "scr2.s2", type = "title", text = "Трафик на сегодня закончился"),
            LifecycleSection(id = "scr2.s3", type = "paragraph", text = "Новая порция станет доступна к концу дня"),
            LifecycleSection(id = "scr2.s4", type = "card", text = "Использовано сегодня {usedH} / {limitH} · Пробный период — осталось {daysLeft} дн."),
            LifecycleSection(id = "scr2.s5", type = "progress"),
            LifecycleSection(id = "scr2.s6", type = "paragraph", text = "Хотите без ограничений прямо сейчас — оформите Premium"),
            LifecycleSection(id = "scr2.s7", type = "button_primary", buttonText = "Убрать лимиты", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr2.s8", type = "button_secondary", buttonText = "Подожду до завтра", buttonAction = "close")
        )
        val res2 = LifecycleScreen(sections = sections2)
        val screen2 = "limit_start" to res2

        val sections3 = listOf(
            LifecycleSection(id = "scr3.s1", type = "hero"),
            LifecycleSection(id = "scr3.s2", type = "title", text = "Лимит исчерпан"),
            LifecycleSection(id = "scr3.s3", type = "paragraph", text = "Базового трафика на сегодня больше нет. Следующая порция — к концу дня"),
            LifecycleSection(id = "scr3.s4", type = "card", text = "Использовано сегодня {usedH} / {limitH}"),
            LifecycleSection(id = "scr3.s5", type = "progress"),
            LifecycleSection(id = "scr3.s6", type = "warn", text = "Базовый тариф — только на самое срочное. Для нормального пользования не хватит"),
            LifecycleSection(id = "scr3.s7", type = "paragraph", text = "Перейдите на Premium: безлимит, максимальная скорость, все серверы"),
            LifecycleSection(id = "scr3.s8", type = "button_primary", buttonText = "Оформить Premium", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr3.s9", type = "button_secondary", buttonText = "Закрыть", buttonAction = "close")
        )
        val res3 = LifecycleScreen(sections = sections3)
        val screen3 = "limit_basic" to res3

        // Section "scr4.s4b" is the only one in this object that sets `conditional`, here to
        // "traffic_exhausted". All other sections leave it at its default, so showing or hiding
        // this warning depends on code that reads that flag.
        val sections4 = listOf(
            LifecycleSection(id = "scr4.s1", type = "hero"),
            LifecycleSection(id = "scr4.s2", type = "title", text = "Пробный период завершён"),
            LifecycleSection(id = "scr4.s3", type = "paragraph", text = "Три дня с увеличенным трафиком закончились. Теперь вы на тарифе Basic"),
            LifecycleSection(id = "scr4.s4", type = "card", text = "Дневной лимит: {basicH}/день"),
            LifecycleSection(id = "scr4.s4b", type = "warn", text = "Сегодняшний трафик уже израсходован. Новая порция — к концу дня", conditional = "traffic_exhausted"),
            LifecycleSection(id = "scr4.s5", type = "paragraph", text = "Basic хватает на самое необходимое. Для работы без ограничений — Premium"),
            LifecycleSection(id = "scr4.s6", type = "button_primary", buttonText = "Оформить Premium", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr4.s7", type = "button_secondary", buttonText = "Понятно", buttonAction = "close")
        )
        val res4 = LifecycleScreen(sections = sections4)
        val screen4 = "start_to_basic" to res4

        // This screen and the next one differ mainly in the card's payment-type wording and in
        // their second section. Both use `{plan}` and `{endDate}` in the card.
        val sections5 = listOf(
            LifecycleSection(id = "scr5.s1", type = "hero"),
            LifecycleSection(id = "scr5.s2", type = "title", text = "Спасибо! Подписка активна"),
            LifecycleSection(id = "scr5.s3", type = "subtitle", text = "Безлимитный доступ, максимальная скорость и все серверы уже работают"),
            LifecycleSection(id = "scr5.s4", type = "card", text = "Тариф {plan} · Тип Подписка · Действует до {endDate}"),
            LifecycleSection(id = "scr5.s5", type = "paragraph", text = "Продлевается автоматически через App Store"),
            LifecycleSection(id = "scr5.s6", type = "button_primary", buttonText = "Продолжить", buttonAction = "close")
        )
        val res5 = LifecycleScreen(sections = sections5)
        val screen5 = "premium_appstore" to res5

        val sections6 = listOf(
            LifecycleSection(id = "scr6.s1", type = "hero"),
            LifecycleSection(id = "scr6.s2", type = "title", text = "Спасибо! Premium подключён"),
            LifecycleSection(id = "scr6.s3", type = "subtitle", text = "Безлимитный доступ, максимальная скорость и все серверы уже работают"),
            LifecycleSection(id = "scr6.s4", type = "card", text = "Тариф {plan} · Тип Разовый платёж · Действует до {endDate}"),
            LifecycleSection(id = "scr6.s5", type = "warn", text = "Это разовый платёж — он не продлевается автоматически. Продлите заранее, чтобы не потерять доступ"),
            LifecycleSection(id = "scr6.s6", type = "button_primary", buttonText = "Продолжить", buttonAction = "close"),
            LifecycleSection(id = "scr6.s7", type = "button_secondary", buttonText = "Как продлить", buttonAction = "open_paywall")
        )
        val res6 = LifecycleScreen(sections = sections6)
        val screen6 = "premium_platega" to res6

        // `{daysLeft}` appears twice, in the title and in the card, so both places receive the
        // same substituted value.
        val sections7 = listOf(
            LifecycleSection(id = "scr7.s1", type = "hero"),
            LifecycleSection(id = "scr7.s2", type = "title", text = "Доступ заканчивается через {daysLeft} дней"),
            LifecycleSection(id = "scr7.s3", type = "paragraph", text = "Ваш разовый платёж скоро истекает"),
            LifecycleSection(id = "scr7.s4", type = "card", text = "Действует до {endDate} · Осталось {daysLeft} дн."),
            LifecycleSection(id = "scr7.s5", type = "paragraph", text = "Продлите заранее, чтобы не остаться без защиты"),
            LifecycleSection(id = "scr7.s6", type = "button_primary", buttonText = "Продлить Premium", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr7.s7", type = "button_secondary", buttonText = "Позже", buttonAction = "close")
        )
        val res7 = LifecycleScreen(sections = sections7)
        val screen7 = "renewal_reminder" to res7

        val sections9 = listOf(
            LifecycleSection(id = "scr9.s1", type = "hero"),
            LifecycleSection(id = "scr9.s2", type = "title", text = "{campaignTitle}"),
            LifecycleSection(id = "scr9.s3", type = "subtitle", text = "{campaignSubtitle}"),
            LifecycleSection(id = "scr9.s4", type = "price", text = "\u2212{percent}%: {oldPrice} \u2192 {newPrice}"),
            LifecycleSection(id = "scr9.s5", type = "timer", text = "Сгорит через {expiresIn}"),
            LifecycleSection(id = "scr9.s6", type = "button_primary", buttonText = "Забрать скидку {percent}%", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr9.s7", type = "button_secondary", buttonText = "Может быть позже", buttonAction = "close")
        )
        val res9 = LifecycleScreen(sections = sections9)
        val screen9 = "promo_adhoc" to res9

        // The "choice" section carries `options` instead of `text`. Each `LifecycleChoiceOption`
        // pairs a key, such as "expensive", with its label. The keys, not the labels, are the
        // stable values to match on.
        val sections10 = listOf(
            LifecycleSection(id = "scr10.s1", type = "hero"),
            LifecycleSection(id = "scr10.s2", type = "title", text = "Доступ Premium закончился"),
            LifecycleSection(id = "scr10.s3", type = "paragraph", text = "Скажите, почему — и мы поможем"),
            LifecycleSection(id = "scr10.s4", type = "choice", options = listOf(
                LifecycleChoiceOption("expensive", "Дорого"),
                LifecycleChoiceOption("not_using", "Не пользуюсь"),
                LifecycleChoiceOption("works_poorly", "Плохо работает"),
                LifecycleChoiceOption("other", "Другое")
            )),
            LifecycleSection(id = "scr10.s5", type = "paragraph", text = "{winbackOffer}"),
            LifecycleSection(id = "scr10.s6", type = "button_primary", buttonText = "Вернуть Premium", buttonAction = "open_paywall"),
            LifecycleSection(id = "scr10.s7", type = "button_secondary", buttonText = "Нет, спасибо", buttonAction = "close")
        )
        val res10 = LifecycleScreen(sections = sections10)
        val screen10 = "premium_to_basic" to res10

        // The map holds nine entries with distinct keys. If a key were duplicated, `mapOf` would
        // keep only the last pair given for it. The first argument is passed as 0 and is not read
        // anywhere in this object.
        LifecycleScreensResponse(0, mapOf(
            screen1, screen2, screen3, screen4, screen5, screen6, screen7, screen9, screen10
        ))
    }
}

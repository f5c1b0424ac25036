/*
 * One RecyclerView adapter that serves two lists, chosen by constructor. The one-argument
 * constructor gives mode 0, a device list backed by an ArrayList of ApiDeviceInfo. The constructor
 * with the extra byte gives mode 1, a list of ListItem rows that mixes HeaderItem and
 * LocationItem. In mode 1 getItemViewType maps headers to 0 and locations to 1, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills each row. Row clicks go to the shared
 * ActionHandler through ClickDispatcher2. The items field is public and not final, and the adapter
 * never reassigns it after construction.
 */
package app.core;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import kotlin.NoWhenBranchMatchedException;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.ApiDeviceInfo;
import com.dalrinia.vpn.subscription.MinVersion;
import com.dalrinia.vpn.subscription.VpnLocation;
import com.google.android.material.card.MaterialCardView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceLocationAdapter extends RecyclerView.Adapter {
    // 0: device list, 1: VPN location list
    public final int mode;
    /**
     * Held as Object but cast to ActionHandler in both modes, both when binding and when creating
     * device holders.
     */
    public final Object host;
    /**
     * Holds an ArrayList of ApiDeviceInfo in mode 0 and a List of ListItem in mode 1. Every method
     * casts it by mode, so a list of the wrong type for the mode throws ClassCastException.
     */
    public Object items;

    /**
     * Device-list mode, starting with an empty mutable ArrayList.
     */
    public DeviceLocationAdapter(ActionHandler actionHandler) {
        this.mode = 0;
        this.host = actionHandler;
        this.items = new ArrayList();
    }

    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                // Mode 0 casts to ArrayList specifically, so replacing items with another List
                // implementation fails here.
                return ((ArrayList) this.items).size();
            default:
                return ((List) this.items).size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (this.mode) {
            case 1:
                // A ListItem that is neither a header nor a location throws
                // NoWhenBranchMatchedException instead of getting a view type.
                ListItem item = (ListItem) ((List) this.items).get(position);
                int viewType;
                if (item instanceof HeaderItem) {
                    viewType = 0;
                } else {
                    if (!(item instanceof LocationItem)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    viewType = 1;
                }
                return viewType;
            default:
                // Mode 0 has one layout, so it keeps the base view type.
                return super.getItemViewType(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both locals are reused across branches: in mode 0 text is the device name and subtitle
        // the formatted date; in mode 1 subtitle is the note and text the state line.
        String subtitle;
        String text;
        switch (this.mode) {
            case 0:
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                ApiDeviceInfo item = (ApiDeviceInfo) ((ArrayList) this.items).get(position);
                Intrinsics.checkNotNullParameter(item, "d");
                ItemDeviceBinding inputHolder = deviceViewHolder.binding;
                Context context = ((MaterialCardView) inputHolder.root).getContext();
                TextView nameView = (TextView) inputHolder.tvDeviceName;
                String name = item.getName();
                // A null name and a blank name both fall back to the devices_unnamed string.
                if (name != null) {
                    if (StringsKt.isBlank(name)) {
                        name = null;
                    }
                    if (name != null) {
                        text = name;
                    } else {
                        text = context.getString(R.string.devices_unnamed);
                        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                    }
                } else {
                    text = context.getString(R.string.devices_unnamed);
                    Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                }
                nameView.setText(text);
                TextView metaView = (TextView) inputHolder.tvDeviceMeta;
                Context metaContext = ((MaterialCardView) inputHolder.root).getContext();
                // Platform and OS version have nulls dropped, then blanks dropped, then are joined
                // with a space, so "Android" and "14" give "Android 14". When both are missing the
                // segment is left out entirely rather than added empty.
                ArrayList parts = (ArrayList) CollectionsKt.listOfNotNull(new String[]{item.getPlatform(), item.getOsVersion()});
                ArrayList result = new ArrayList();
                Iterator iterator = parts.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (!StringsKt.isBlank((String) next)) {
                        result.add(next);
                    }
                }
                List list = result.isEmpty() ? null : result;
                ArrayList metaParts = new ArrayList();
                if (list != null) {
                    metaParts.add(CollectionsKt.joinToString(list, " ", "", "", -1, "...", null));
                }
                // A non-blank app version gets a "v" prefix, so "2.3" becomes "v2.3"; a null or
                // blank version adds nothing.
                String appVersion = item.getAppVersion();
                if (appVersion != null) {
                    if (StringsKt.isBlank(appVersion)) {
                        appVersion = null;
                    }
                    if (appVersion != null) {
                        metaParts.add("v".concat(appVersion));
                    }
                }
                // A null or blank lastActive, a failed parse and a null parse result all leave
                // subtitle null, which drops the last-active segment instead of failing the bind.
                String lastActive = item.getLastActive();
                if (lastActive == null || StringsKt.isBlank(lastActive)) {
                    subtitle = null;
                } else {
                    try {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        // The timestamp is read as UTC in the US locale so parsing does not depend
                        // on the device's time zone or language.
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Drop fractional seconds and the trailing 'Z' before parsing
                        String withoutFraction = StringsKt.substringBefore(lastActive, '.', lastActive);
                        Date parse = dateFormat.parse(StringsKt.substringBefore(withoutFraction, 'Z', withoutFraction));
                        if (parse != null) {
                            // The date is shown as dd.MM.yyyy in the app's first chosen locale, or
                            // in BrowserLauncher.getDefaultLocale when the app locale list is
                            // empty.
                            LocaleListCompat applicationLocales = AppCompatDelegate.getApplicationLocales();
                            Intrinsics.checkNotNullExpressionValue(applicationLocales, "getApplicationLocales(...)");
                            LocaleListCompat localeSet = applicationLocales;
                            Locale locale = localeSet.isEmpty() ? null : localeSet.get(0);
                            if (locale == null) {
                                BrowserLauncher browserLauncherBase = BrowserLauncher.INSTANCE;
                                locale = BrowserLauncher.getDefaultLocale();
                            }
                            subtitle = new SimpleDateFormat("dd.MM.yyyy", locale).format(parse);
                        } else {
                            subtitle = null;
                        }
                    } catch (Exception e) {
                        subtitle = null;
                    }
                }
                if (subtitle != null) {
                    String string = metaContext.getString(R.string.devices_last_active, subtitle);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    metaParts.add(string);
                }
                // Segments join with " · " in a fixed order: platform and OS, app version, last
                // active. An empty metaParts yields an empty line.
                metaView.setText(CollectionsKt.joinToString(metaParts, " · ", "", "", -1, "...", null));
                ((ImageButton) inputHolder.btnRemoveDevice).setOnClickListener(new ClickDispatcher2(deviceViewHolder, 3, item));
                return;
            default:
                ListItem listItem = (ListItem) ((List) this.items).get(position);
                if (listItem instanceof HeaderItem) {
                    ((HeaderHolder) holder).title.setText(((HeaderItem) listItem).text);
                    return;
                }
                if (!(listItem instanceof LocationItem)) {
                    throw new NoWhenBranchMatchedException();
                }
                LocationHolder locationHolder = (LocationHolder) holder;
                LocationItem locationItem = (LocationItem) listItem;
                // Mode 1 binds a LocationItem; a HeaderItem only sets its title above.
                ActionHandler actionHandler = (ActionHandler) this.host;
                View itemView = locationHolder.itemView;
                TextView stateView = locationHolder.flagText;
                TextView noteView = locationHolder.noteText;
                ImageView pinIcon = locationHolder.pinIcon;
                TextView badgeView = locationHolder.badgeText;
                ImageView countryBlockedIcon = locationHolder.countryBlockedIcon;
                ImageView premiumIcon = locationHolder.premiumIcon;
                TextView countryView = locationHolder.countryText;
                TextView cityView = locationHolder.cityText;
                View rootView = locationHolder.rootView;
                // A non-null reason hides the pin, and it shows the reason icon and text further
                // down.
                String reason = locationItem.reason;
                Intrinsics.checkNotNullParameter(actionHandler, "onClick");
                VpnLocation vpnLocation = locationItem.location;
                TextView flagView = locationHolder.flagView;
                String flag = vpnLocation.getFlag();
                // A null or blank flag falls back to the globe emoji.
                if (flag != null) {
                    if (StringsKt.isBlank(flag)) {
                        flag = null;
                    }
                    if (flag == null) {
                        flag = "🌐";
                    }
                } else {
                    flag = "🌐";
                }
                flagView.setText(flag);
                // The city falls back to the country and then to an em dash. Only null triggers
                // the fallback, so a blank city is shown blank.
                String city = vpnLocation.getCity();
                if (city == null) {
                    String country = vpnLocation.getCountry();
                    city = country != null ? country : "—";
                }
                cityView.setText(city);
                String country2 = vpnLocation.getCountry();
                countryView.setText(country2 != null ? country2 : "");
                String country3 = vpnLocation.getCountry();
                // The country line is hidden when it is null or blank, or when it matches the text
                // now in the city view.
                countryView.setVisibility((country3 != null && !StringsKt.isBlank(country3)) && !Intrinsics.areEqual(vpnLocation.getCountry(), cityView.getText()) ? 0 : 8);
                // The maintenance badge shows only for the "maintenance" unselectable reason with
                // no state set.
                boolean maintenance = Intrinsics.areEqual(vpnLocation.getUnselectableReason(), "maintenance") && vpnLocation.getState() == null;
                locationHolder.maintenanceBadge.setVisibility(maintenance ? 0 : 8);
                List emptyList = EmptyList.INSTANCE;
                // When there is no badge list, a premium-only location gets a synthetic "premium"
                // badge, so the icon checks below treat both cases alike.
                List badges = vpnLocation.getBadges();
                if (badges == null) {
                    badges = vpnLocation.isPremiumOnly() ? CollectionsKt.listOf("premium") : emptyList;
                }
                premiumIcon.setVisibility(badges.contains("premium") ? 0 : 8);
                countryBlockedIcon.setVisibility(badges.contains("country_blocked") ? 0 : 8);
                Map<String, String> badgeTexts = vpnLocation.getBadgeTexts();
                // Content descriptions come from the server badge texts and are null when the map
                // or the key is absent.
                premiumIcon.setContentDescription(badgeTexts != null ? (String) badgeTexts.get("premium") : null);
                Map<String, String> badgeTexts2 = vpnLocation.getBadgeTexts();
                countryBlockedIcon.setContentDescription(badgeTexts2 != null ? (String) badgeTexts2.get("country_blocked") : null);
                // Badges other than premium and country_blocked appear as text. Each key is looked
                // up in badgeTexts, and missing or blank texts are dropped. For badges premium, a
                // and b where only b has a text, just b's text is shown.
                Iterable iterable = (Iterable) badges;
                ArrayList otherBadges = new ArrayList();
                for (Object badgeObj : iterable) {
                    String badge = (String) badgeObj;
                    if (!Intrinsics.areEqual(badge, "premium") && !Intrinsics.areEqual(badge, "country_blocked")) {
                        otherBadges.add(badgeObj);
                    }
                }
                ArrayList otherBadgeTexts = new ArrayList();
                Iterator badgeIterator = otherBadges.iterator();
                while (badgeIterator.hasNext()) {
                    String badgeKey = (String) badgeIterator.next();
                    Map<String, String> badgeTexts3 = vpnLocation.getBadgeTexts();
                    String badgeText = badgeTexts3 != null ? badgeTexts3.get(badgeKey) : null;
                    if (badgeText == null || StringsKt.isBlank(badgeText)) {
                        badgeText = null;
                    }
                    if (badgeText != null) {
                        otherBadgeTexts.add(badgeText);
                    }
                }
                badgeView.setText(CollectionsKt.joinToString(otherBadgeTexts, " · ", "", "", -1, "...", null));
                // The badge line is hidden when no badge text survives the filtering.
                badgeView.setVisibility(otherBadgeTexts.isEmpty() ^ true ? 0 : 8);
                boolean showPin = locationItem.showPin && reason == null;
                pinIcon.setVisibility(showPin ? 0 : 8);
                locationHolder.reasonIcon.setVisibility(reason != null ? 0 : 8);
                locationHolder.reasonText.setText(reason);
                // The pin tint is the secondary text color for highlighted rows and the accent
                // color otherwise.
                pinIcon.setImageTintList(ColorStateList.valueOf(pinIcon.getContext().getColor(locationItem.highlighted ? R.color.pw_text_secondary : R.color.asmo_accent)));
                // The note shows only when showNote is set. It reads the assigned note for
                // assigned locations and the chosen-by-system note for the rest.
                if (!locationItem.showNote) {
                    subtitle = null;
                } else if (vpnLocation.isAssigned()) {
                    subtitle = rootView.getContext().getString(R.string.vpn_location_assigned_note);
                } else {
                    subtitle = rootView.getContext().getString(R.string.vpn_location_chosen_by_system);
                }
                noteView.setText(subtitle != null ? subtitle : "");
                noteView.setVisibility(subtitle != null ? 0 : 8);
                // The state line is chosen by priority: a country_blocked badge first, then a
                // non-available state, then the unselectable reason.
                Context context3 = rootView.getContext();
                if (badges.contains("country_blocked")) {
                    Map<String, String> blockedTexts = vpnLocation.getBadgeTexts();
                    String blockedText = blockedTexts != null ? blockedTexts.get("country_blocked") : null;
                    Map<String, String> badgeTextsLang = vpnLocation.getBadgeTextsLang();
                    // The server text is used only if pickText accepts it; otherwise the built-in
                    // country-blocked string is used.
                    text = LocationHolder.pickText(blockedText, badgeTextsLang != null ? badgeTextsLang.get("country_blocked") : null);
                    if (text == null) {
                        text = context3.getString(R.string.vpn_location_country_blocked);
                        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                    }
                } else {
                    text = null;
                    String state = vpnLocation.getState();
                    // A null state or "available" leaves text null at this step. Hash comparisons,
                    // each confirmed by equals, map the known states disabled, full and
                    // temporarily_unavailable to built-in strings.
                    if (state != null && !state.equals("available")) {
                        int hashCode = state.hashCode();
                        Integer valueOf = null;
                        if (hashCode != -1307356897) {
                            if (hashCode != 3154575) {
                                if (hashCode == 270940796 && state.equals("disabled")) {
                                    valueOf = Integer.valueOf(R.string.vpn_location_state_disabled);
                                }
                            } else if (state.equals("full")) {
                                valueOf = Integer.valueOf(R.string.vpn_location_state_full);
                            }
                        } else if (state.equals("temporarily_unavailable")) {
                            valueOf = Integer.valueOf(R.string.vpn_location_state_temporarily_unavailable);
                        }
                        if (valueOf != null) {
                            // For a known state, the server stateText wins if pickText accepts it
                            // in the matching language.
                            text = LocationHolder.pickText(vpnLocation.getStateText(), vpnLocation.getStateTextLang());
                            if (text == null) {
                                text = context3.getString(valueOf.intValue());
                                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                            }
                        } else {
                            // An unrecognised state shows the server stateText without any
                            // language check, or nothing when it is blank.
                            text = vpnLocation.getStateText();
                            if (text == null || StringsKt.isBlank(text)) {
                                text = null;
                            }
                        }
                    }
                    // The reason text is used only when nothing is set yet and the location is
                    // unselectable, has an id and has a state.
                    if (text == null && !vpnLocation.isSelectable() && vpnLocation.getId() != null && vpnLocation.getState() != null) {
                        text = LocationHolder.pickText(vpnLocation.getUnselectableText(), vpnLocation.getUnselectableTextLang());
                        if (text == null) {
                            String unselectableReason = vpnLocation.getUnselectableReason();
                            // Each known reason maps to a built-in string. premium_required reuses
                            // the disabled string and maintenance reuses the
                            // temporarily-unavailable one. app_version_too_old fills in the
                            // minimum Android version, or an empty string when none is given.
                            text = unselectableReason != null ? switch (unselectableReason) {
                                case "premium_required" -> context3.getString(R.string.vpn_location_state_disabled);
                                case "temporarily_unavailable" -> context3.getString(R.string.vpn_location_state_temporarily_unavailable);
                                case "blocked_in_region" -> context3.getString(R.string.vpn_location_country_blocked);
                                case "full" -> context3.getString(R.string.vpn_location_state_full);
                                case "maintenance" -> context3.getString(R.string.vpn_location_state_temporarily_unavailable);
                                case "app_version_too_old" -> {
                                    MinVersion minVersion = vpnLocation.getMinVersion();
                                    String android = minVersion != null ? minVersion.getAndroid() : null;
                                    yield context3.getString(R.string.vpn_location_update_required_format, android != null ? android : "");
                                }
                                default -> null;
                            } : null;
                            // Reasons without a built-in message (except system assignment) use the server text
                            if (text == null && !"assigned_by_system".equals(unselectableReason)) {
                                // This fallback takes the raw unselectable text with no language
                                // check, unlike pickText above.
                                text = vpnLocation.getUnselectableText();
                                if (text != null && StringsKt.isBlank(text)) {
                                    text = null;
                                }
                            }
                        }
                    }
                }
                // When a note is shown, the system-assigned reason gives way to it and the state
                // line is cleared.
                if (subtitle != null && Intrinsics.areEqual(vpnLocation.getUnselectableReason(), "assigned_by_system")) {
                    text = null;
                }
                stateView.setText(text != null ? text : "");
                stateView.setVisibility(text != null ? 0 : 8);
                // Rows are dimmed to half opacity only when they are unselectable, have an id and
                // are not assigned.
                itemView.setAlpha((vpnLocation.isSelectable() || vpnLocation.getId() == null || vpnLocation.isAssigned()) ? 1.0f : 0.5f);
                // Tapping the row gives ClickDispatcher2 the handler, code 14 and the location.
                itemView.setOnClickListener(new ClickDispatcher2(actionHandler, 14, vpnLocation));
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (this.mode) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
                int missingId = R.id.btnRemoveDevice;
                ImageButton removeButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.btnRemoveDevice);
                if (removeButton != null) {
                    missingId = R.id.ivDeviceIcon;
                    if (((ImageView) ViewBindings.findChildViewById(view, R.id.ivDeviceIcon)) != null) {
                        missingId = R.id.tvDeviceMeta;
                        TextView metaView = (TextView) ViewBindings.findChildViewById(view, R.id.tvDeviceMeta);
                        if (metaView != null) {
                            missingId = R.id.tvDeviceName;
                            TextView nameView = (TextView) ViewBindings.findChildViewById(view, R.id.tvDeviceName);
                            if (nameView != null) {
                                ItemDeviceBinding inputHolder = new ItemDeviceBinding((MaterialCardView) view, removeButton, metaView, nameView);
                                ActionHandler actionHandler = (ActionHandler) this.host;
                                return new DeviceViewHolder(inputHolder, actionHandler);
                            }
                        }
                    }
                }
                throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
            default:
                LayoutInflater from = LayoutInflater.from(parent.getContext());
                if (viewType == 0) {
                    View headerView = from.inflate(R.layout.item_vpn_location_header, parent, false);
                    Intrinsics.checkNotNullExpressionValue(headerView, "inflate(...)");
                    viewHolder = new HeaderHolder(headerView);
                } else {
                    View locationView = from.inflate(R.layout.item_vpn_location, parent, false);
                    Intrinsics.checkNotNullExpressionValue(locationView, "inflate(...)");
                    viewHolder = new LocationHolder(locationView);
                }
                return viewHolder;
        }
    }

    /**
     * Location-list mode. The byte only selects this constructor and its value is ignored. Items
     * start as the immutable EmptyList, so rows appear only after items is replaced.
     */
    public DeviceLocationAdapter(ActionHandler actionHandler, byte b) {
        this.mode = 1;
        this.host = actionHandler;
        this.items = EmptyList.INSTANCE;
    }

    /** Header row of the location list (item_vpn_location_header). */
    public static final class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public HeaderHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.tvLocationHeader);
        }
    }

    /** Location row (item_vpn_location); flagText is the state line. */
    public static final class LocationHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView flagView, flagText, cityText, countryText, noteText, reasonText, badgeText, maintenanceBadge;
        public final ImageView reasonIcon, countryBlockedIcon, premiumIcon, pinIcon;

        /**
         * Each child view is looked up once here, so binding reuses the references instead of
         * searching the view tree on every bind.
         */
        public LocationHolder(View view) {
            super(view);
            this.rootView = view;
            this.flagView = view.findViewById(R.id.tvLocationFlag);
            this.flagText = view.findViewById(R.id.tvLocationState);
            this.cityText = view.findViewById(R.id.tvLocationCity);
            this.countryText = view.findViewById(R.id.tvLocationCountry);
            this.noteText = view.findViewById(R.id.tvLocationNote);
            this.reasonText = view.findViewById(R.id.tvLocationReason);
            this.badgeText = view.findViewById(R.id.tvLocationBadge);
            this.maintenanceBadge = view.findViewById(R.id.tvLocationMaintenance);
            this.reasonIcon = view.findViewById(R.id.ivLocationReason);
            this.countryBlockedIcon = view.findViewById(R.id.ivLocationBlocked);
            this.premiumIcon = view.findViewById(R.id.ivLocationPremium);
            this.pinIcon = view.findViewById(R.id.ivLocationPin);
        }

        /** Server text when it is not blank and written in the app's language, else null. */
        public static String pickText(String text, String lang) {
            // The null and blank checks come first, so the locale check is reached only for real
            // text.
            return (text == null || StringsKt.isBlank(text) || !VpnTunnelHelper.matchesAppLocale(lang)) ? null : text;
        }
    }
}

/*
 * Translates icon name strings into Android string resource ids, which every public lookup returns
 * as an int. A static initializer fills three string-keyed HashMaps (activity, knockout and
 * application icons) and a SparseIntArray that pairs outline application ids with their filled
 * counterparts; nothing in this class writes to them afterward. Each name lookup lowercases its
 * argument with Locale.ROOT, swaps in a per-map default key for null or empty input, and falls
 * back to that default's id when the name is not a key. The document lookup reads the application
 * map with a different fallback, and the full-icon lookup runs the application lookup first, then
 * swaps an outline id for its filled id when the sparse array holds one.
 */
package com.bravivia.mobile;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Declared final and given only static members, so callers reach it through the class name; its
 * only state is the four static collections, filled once when the class is initialized and only
 * read by the methods below.
 */
public final class IconDictionary {
	/**
	 * Fallback key for getApplicationIcon. It is also put into applicationIconDictionary in the
	 * static block, which lets the fallback get return a non-null Integer that unboxes to int.
	 * Without that put, every null, empty or unknown name would throw NullPointerException during
	 * unboxing.
	 */
	private static final String DEFAULT_APPLICATION_ICON = "fonticon-wf-animatecog";
	/**
	 * Fallback key for getDocumentIcon. No put uses this constant, but the literal
	 * "fonticon-file-o" is added to applicationIconDictionary further down. The two must stay
	 * equal strings for the fallback to resolve to R.string.icon_file_o instead of null.
	 */
	private static final String DEFAULT_DOCUMENTS_ICON = "fonticon-file-o";
	/**
	 * Fallback key for getActivityIcon, put into activityIconDictionary through this constant so
	 * that the fallback get always finds an entry.
	 */
	private static final String DEFAULT_ACTIVTY_ICON = "activityicon-default";
	/**
	 * Fallback key for getActivityKnockoutIcon, put into activityKnockoutIconDictionary through
	 * this constant for the same reason as the activity default.
	 */
	private static final String DEFAULT_ACTIVTYKNOCKOUT_ICON = "knockouticon-default";
	
	/**
	 * Keys are full lowercase names carrying the activityicon- prefix, and the lookups add no
	 * prefix. A caller passing "accounts" therefore gets the default, while
	 * "ActivityIcon-Accounts" lowercases to a stored key and resolves. Values are boxed Integer
	 * resource ids.
	 */
	private static final Map<String,Integer> activityIconDictionary = new HashMap<String, Integer>();
	/**
	 * Kept separate from activityIconDictionary and keyed with the knockouticon- prefix. A name
	 * with one prefix never resolves in the other map; it falls to that map's default instead.
	 */
	private static final Map<String,Integer> activityKnockoutIconDictionary = new HashMap<String, Integer>();
	/**
	 * Read by getApplicationIcon and getDocumentIcon, and indirectly by getFullApplicationIcon.
	 * Many keys may point to one id; for example "fonticon-doc" and "fonticon-.docx" both yield
	 * R.string.icon_file_word_o. A second put with the same key would replace the earlier value.
	 */
	private static final Map<String,Integer> applicationIconDictionary = new HashMap<String, Integer>();   
	/**
	 * Both keys and values are resource ids taken from applicationIconDictionary's values, not
	 * names, stored in a SparseIntArray so that no Integer boxing is needed. Only
	 * getFullApplicationIcon reads it, through get(key, fallback), so an id without an entry comes
	 * back unchanged.
	 */
	private static final SparseIntArray outlineToFullApplicationIconDictionary = new SparseIntArray();
	
	static {
		// Activity Icons
		activityIconDictionary.put("activityicon-superceded", R.string.activityIcon_projects);
		// Must stay in this map, because getActivityIcon's fallback reads this key. Without the
		// entry, the ternary would yield null and throw when unboxed to int.
		activityIconDictionary.put(DEFAULT_ACTIVTY_ICON, R.string.activityIcon_default);
		activityIconDictionary.put("activityicon-accounts", R.string.activityIcon_accounts);
		activityIconDictionary.put("activityicon-assets", R.string.activityIcon_assets);
		activityIconDictionary.put("activityicon-communities", R.string.activityIcon_communities);
		activityIconDictionary.put("activityicon-configuration", R.string.activityIcon_configuration);
		activityIconDictionary.put("activityicon-contacts", R.string.activityIcon_contacts);
		activityIconDictionary.put("activityicon-drawingmanagement", R.string.activityIcon_drawingmanagement);
		activityIconDictionary.put("activityicon-enquiries", R.string.activityIcon_enquiries);
		activityIconDictionary.put("activityicon-hr", R.string.activityIcon_hr);
		activityIconDictionary.put("activityicon-leave", R.string.activityIcon_leave);
		activityIconDictionary.put("activityicon-mail-vault", R.string.activityIcon_mail_vault);
		activityIconDictionary.put("activityicon-marketing", R.string.activityIcon_marketing);
		activityIconDictionary.put("activityicon-organisations", R.string.activityIcon_organisations);
		activityIconDictionary.put("activityicon-projects", R.string.activityIcon_projects);
		activityIconDictionary.put("activityicon-property", R.string.activityIcon_property);
		activityIconDictionary.put("activityicon-quality", R.string.activityIcon_quality);
		activityIconDictionary.put("activityicon-reports", R.string.activityIcon_reports);
		activityIconDictionary.put("activityicon-search", R.string.activityIcon_search);
		activityIconDictionary.put("activityicon-security", R.string.activityIcon_security);
		activityIconDictionary.put("activityicon-support", R.string.activityIcon_support);
		activityIconDictionary.put("activityicon-technical", R.string.activityIcon_technical);
		activityIconDictionary.put("activityicon-timesheets", R.string.activityIcon_timesheets);
		activityIconDictionary.put("activityicon-training", R.string.activityIcon_training);
		activityIconDictionary.put("activityicon-transactions", R.string.activityIcon_transactions);
		activityIconDictionary.put("activityicon-usefullinks", R.string.activityIcon_usefullinks);
		activityIconDictionary.put("activityicon-variation", R.string.activityIcon_variation);
		activityIconDictionary.put("activityicon-viewer", R.string.activityIcon_viewer);
		activityIconDictionary.put("activityicon-wip", R.string.activityIcon_wip);
		activityIconDictionary.put("activityicon-ledger-sage", R.string.activityIcon_ledger_sage);
		activityIconDictionary.put("activityicon-oportunity", R.string.activityIcon_oportunity);
		activityIconDictionary.put("activityicon-vehicle", R.string.activityIcon_vehicle);
		// The activityicon-status- names share this map with the plain activity names, so
		// getActivityIcon resolves them in the same way. The key text must match the lowercased
		// incoming name character for character, or the default is returned.
		activityIconDictionary.put("activityicon-status-photo", R.string.activityIcon_status_photo);
		activityIconDictionary.put("activityicon-status-approved", R.string.activityIcon_status_approved);
		activityIconDictionary.put("activityicon-status-unapproved", R.string.activityIcon_status_unapproved);
		activityIconDictionary.put("activityicon-status-on-hold", R.string.activityIcon_status_on_hold);
		activityIconDictionary.put("activityicon-status-contact-internal", R.string.activityIcon_status_contact_internal);
		activityIconDictionary.put("activityicon-status-archived-2", R.string.activityIcon_status_archived_2);
		activityIconDictionary.put("activityicon-status-awaiting-document", R.string.activityIcon_status_awaiting_document);
		activityIconDictionary.put("activityicon-status-awaiting-response", R.string.activityIcon_status_awaiting_response);
		activityIconDictionary.put("activityicon-status-aawaiting-contract-won", R.string.activityIcon_status_contract_won);
		activityIconDictionary.put("activityicon-status-aawaiting-contract-dead", R.string.activityIcon_status_contract_dead);
		activityIconDictionary.put("activityicon-status-finished", R.string.activityIcon_status_finished);
		activityIconDictionary.put("activityicon-status-initial-discussion", R.string.activityIcon_status_initial_discussion);
		activityIconDictionary.put("activityicon-status-inspect", R.string.activityIcon_status_inspect);
		activityIconDictionary.put("activityicon-status-lead-dead", R.string.activityIcon_status_lead_dead);
		activityIconDictionary.put("activityicon-status-preparation", R.string.activityIcon_status_preparation);
		activityIconDictionary.put("activityicon-status-project-abandoned", R.string.activityIcon_status_project_abandoned);
		activityIconDictionary.put("activityicon-status-project-in-progress", R.string.activityIcon_status_project_in_progress);
		activityIconDictionary.put("activityicon-status-project-not-started", R.string.activityIcon_status_project_not_started);
		activityIconDictionary.put("activityicon-status-tender", R.string.activityIcon_status_tender);
		activityIconDictionary.put("activityicon-status-unsuccesful-debrief", R.string.activityIcon_status_unsuccesful_debrief);
		activityIconDictionary.put("activityicon-status-unsuccesful", R.string.activityIcon_status_unsuccesful);
		activityIconDictionary.put("activityicon-workpackages", R.string.activityIcon_workpackages);
		activityIconDictionary.put("activityicon-ledger-xero", R.string.activityIcon_ledger_xero);
		activityIconDictionary.put("activityicon-ledger-access", R.string.activityIcon_ledger_access);
		activityIconDictionary.put("activityicon-status-thinking", R.string.activityIcon_status_thinking);
		activityIconDictionary.put("activityicon-charts", R.string.activityIcon_charts);
		activityIconDictionary.put("activityicon-absence", R.string.activityIcon_absence);
		activityIconDictionary.put("activityicon-news", R.string.activityIcon_news);
		activityIconDictionary.put("activityicon-assets-qr", R.string.activityIcon_assets_qr);
		activityIconDictionary.put("activityicon-archived", R.string.activityIcon_archived);
		activityIconDictionary.put("activityicon-counter", R.string.activityIcon_counter);
		activityIconDictionary.put("activityicon-star", R.string.activityIcon_star);
		activityIconDictionary.put("activityicon-online-documents", R.string.activityIcon_online_documents);
		
		// Activity Knockout Icons
		activityKnockoutIconDictionary.put("knockouticon-superceded", R.string.knockoutIcon_projects);
		// Backs getActivityKnockoutIcon's fallback, just as the activity default does; removing it
		// turns every miss in that method into a NullPointerException on unboxing.
		activityKnockoutIconDictionary.put(DEFAULT_ACTIVTYKNOCKOUT_ICON, R.string.knockoutIcon_default);
		// Adding an activityicon- entry above adds nothing here. A knockout name needs its own put
		// in this block, with its knockouticon- key, to avoid resolving to the knockout default.
		activityKnockoutIconDictionary.put("knockouticon-accounts", R.string.knockoutIcon_accounts);
		activityKnockoutIconDictionary.put("knockouticon-assets", R.string.knockoutIcon_assets);
		activityKnockoutIconDictionary.put("knockouticon-communities", R.string.knockoutIcon_communities);
		activityKnockoutIconDictionary.put("knockouticon-configuration", R.string.knockoutIcon_configuration);
		activityKnockoutIconDictionary.put("knockouticon-contacts", R.string.knockoutIcon_contacts);
		activityKnockoutIconDictionary.put("knockouticon-drawingmanagement", R.string.knockoutIcon_drawingmanagement);
		activityKnockoutIconDictionary.put("knockouticon-enquiries", R.string.knockoutIcon_enquiries);
		activityKnockoutIconDictionary.put("knockouticon-hr", R.string.knockoutIcon_hr);
		activityKnockoutIconDictionary.put("knockouticon-leave", R.string.knockoutIcon_leave);
		activityKnockoutIconDictionary.put("knockouticon-mail-vault", R.string.knockoutIcon_mail_vault);
		activityKnockoutIconDictionary.put("knockouticon-marketing", R.string.knockoutIcon_marketing);
		activityKnockoutIconDictionary.put("knockouticon-organisations", R.string.knockoutIcon_organisations);
		activityKnockoutIconDictionary.put("knockouticon-projects", R.string.knockoutIcon_projects);
		activityKnockoutIconDictionary.put("knockouticon-property", R.string.knockoutIcon_property);
		activityKnockoutIconDictionary.put("knockouticon-quality", R.string.knockoutIcon_quality);
		activityKnockoutIconDictionary.put("knockouticon-reports", R.string.knockoutIcon_reports);
		activityKnockoutIconDictionary.put("knockouticon-search", R.string.knockoutIcon_search);
		activityKnockoutIconDictionary.put("knockouticon-security", R.string.knockoutIcon_security);
		activityKnockoutIconDictionary.put("knockouticon-support", R.string.knockoutIcon_support);
		activityKnockoutIconDictionary.put("knockouticon-technical", R.string.knockoutIcon_technical);
		activityKnockoutIconDictionary.put("knockouticon-timesheets", R.string.knockoutIcon_timesheets);
		activityKnockoutIconDictionary.put("knockouticon-training", R.string.knockoutIcon_training);
		activityKnockoutIconDictionary.put("knockouticon-transactions", R.string.knockoutIcon_transactions);
		activityKnockoutIconDictionary.put("knockouticon-usefullinks", R.string.knockoutIcon_usefullinks);
		activityKnockoutIconDictionary.put("knockouticon-variation", R.string.knockoutIcon_variation);
		activityKnockoutIconDictionary.put("knockouticon-viewer", R.string.knockoutIcon_viewer);
		activityKnockoutIconDictionary.put("knockouticon-wip", R.string.knockoutIcon_wip);
		activityKnockoutIconDictionary.put("knockouticon-ledger-sage", R.string.knockoutIcon_ledger_sage);
		activityKnockoutIconDictionary.put("knockouticon-oportunity", R.string.knockoutIcon_oportunity);
		activityKnockoutIconDictionary.put("knockouticon-vehicle", R.string.knockoutIcon_vehicle);
		activityKnockoutIconDictionary.put("knockouticon-status-photo", R.string.knockoutIcon_status_photo);
		activityKnockoutIconDictionary.put("knockouticon-status-approved", R.string.knockoutIcon_status_approved);
		activityKnockoutIconDictionary.put("knockouticon-status-unapproved", R.string.knockoutIcon_status_unapproved);
		activityKnockoutIconDictionary.put("knockouticon-status-on-hold", R.string.knockoutIcon_status_on_hold);
		activityKnockoutIconDictionary.put("knockouticon-status-contact-internal", R.string.knockoutIcon_status_contact_internal);
		activityKnockoutIconDictionary.put("knockouticon-status-archived-2", R.string.knockoutIcon_status_archived_2);
		activityKnockoutIconDictionary.put("knockouticon-status-awaiting-document", R.string.knockoutIcon_status_awaiting_document);
		activityKnockoutIconDictionary.put("knockouticon-status-awaiting-response", R.string.knockoutIcon_status_awaiting_response);
		activityKnockoutIconDictionary.put("knockouticon-status-aawaiting-contract-won", R.string.knockoutIcon_status_contract_won);
		activityKnockoutIconDictionary.put("knockouticon-status-aawaiting-contract-dead", R.string.knockoutIcon_status_contract_dead);
		activityKnockoutIconDictionary.put("knockouticon-status-finished", R.string.knockoutIcon_status_finished);
		activityKnockoutIconDictionary.put("knockouticon-status-initial-discussion", R.string.knockoutIcon_status_initial_discussion);
		activityKnockoutIconDictionary.put("knockouticon-status-inspect", R.string.knockoutIcon_status_inspect);
		activityKnockoutIconDictionary.put("knockouticon-status-lead-dead", R.string.knockoutIcon_status_lead_dead);
		activityKnockoutIconDictionary.put("knockouticon-status-preparation", R.string.knockoutIcon_status_preparation);
		activityKnockoutIconDictionary.put("knockouticon-status-project-abandoned", R.string.knockoutIcon_status_project_abandoned);
		activityKnockoutIconDictionary.put("knockouticon-status-project-in-progress", R.string.knockoutIcon_status_project_in_progress);
		activityKnockoutIconDictionary.put("knockouticon-status-project-not-started", R.string.knockoutIcon_status_project_not_started);
		activityKnockoutIconDictionary.put("knockouticon-status-tender", R.string.knockoutIcon_status_tender);
		activityKnockoutIconDictionary.put("knockouticon-status-unsuccesful-debrief", R.string.knockoutIcon_status_unsuccesful_debrief);
		activityKnockoutIconDictionary.put("knockouticon-status-unsuccesful", R.string.knockoutIcon_status_unsuccesful);
		activityKnockoutIconDictionary.put("knockouticon-workpackages", R.string.knockoutIcon_workpackages);
		activityKnockoutIconDictionary.put("knockouticon-ledger-xero", R.string.knockoutIcon_ledger_xero);
		activityKnockoutIconDictionary.put("knockouticon-ledger-access", R.string.knockoutIcon_ledger_access);
		activityKnockoutIconDictionary.put("knockouticon-status-thinking", R.string.knockoutIcon_status_thinking);
		activityKnockoutIconDictionary.put("knockouticon-charts", R.string.knockoutIcon_charts);
		activityKnockoutIconDictionary.put("knockouticon-absence", R.string.knockoutIcon_absence);
		activityKnockoutIconDictionary.put("knockouticon-news", R.string.knockoutIcon_news);
		activityKnockoutIconDictionary.put("knockouticon-assets-qr", R.string.knockoutIcon_assets_qr);
		activityKnockoutIconDictionary.put("knockouticon-archived", R.string.knockoutIcon_archived);
		activityKnockoutIconDictionary.put("knockouticon-counter", R.string.knockoutIcon_counter);
		activityKnockoutIconDictionary.put("knockouticon-star", R.string.knockoutIcon_star);
		activityKnockoutIconDictionary.put("knockouticon-online-documents", R.string.knockoutIcon_online_documents);
		
		// Application Icons
		applicationIconDictionary.put("fonticon-dirty-circle", R.string.icon_dirty_circle);
		// The order of puts does not affect lookups, since HashMap matches whole keys only.
		// "fonticon-dirty" and "fonticon-dirty-circle" are separate exact keys, and neither acts
		// as a prefix match for the other.
		applicationIconDictionary.put("fonticon-dirty", R.string.icon_dirty);
		applicationIconDictionary.put("fonticon-text-editor", R.string.icon_text_editor);
		applicationIconDictionary.put("fonticon-enquiries-off", R.string.icon_enquiries_off);
		applicationIconDictionary.put("fonticon-project-off", R.string.icon_project_off);
		applicationIconDictionary.put("fonticon-organisation-off", R.string.icon_organisation_off);
		applicationIconDictionary.put("fonticon-superseded", R.string.icon_superseded);
		applicationIconDictionary.put("fonticon-inactive", R.string.icon_inactive);
		applicationIconDictionary.put("fonticon-safari", R.string.icon_safari);
		// Resource names may contain capitals, but keys must be all lowercase because every lookup
		// lowercases its input first. A key written as "fonticon-IE" could never be matched.
		applicationIconDictionary.put("fonticon-ie", R.string.icon_IE);
		applicationIconDictionary.put("fonticon-firefox", R.string.icon_firefox);
		applicationIconDictionary.put("fonticon-chrome", R.string.icon_chrome);
		applicationIconDictionary.put("fonticon-popup", R.string.icon_popup);
		applicationIconDictionary.put("fonticon-version", R.string.icon_version);
		applicationIconDictionary.put("fonticon-arrow-upward", R.string.icon_arrow_upward);
		applicationIconDictionary.put("fonticon-arrow-downward", R.string.icon_arrow_downward);
		applicationIconDictionary.put("fonticon-text-highlight", R.string.icon_text_highlight);
		applicationIconDictionary.put("fonticon-text-color", R.string.icon_text_color);
		applicationIconDictionary.put("fonticon-wf-flip", R.string.icon_WF_flip);
		applicationIconDictionary.put("fonticon-wf", R.string.icon_WF);
		applicationIconDictionary.put("fonticon-wf-animateback", R.string.icon_WF_animateBack);
		// The application default is registered through the constant, so changing the constant's
		// text changes the key and the fallback together and keeps them in step.
		applicationIconDictionary.put(DEFAULT_APPLICATION_ICON, R.string.icon_WF_animateCog);
		applicationIconDictionary.put("fonticon-campaign", R.string.icon_campaign);
		applicationIconDictionary.put("fonticon-campaign-o", R.string.icon_campaign_o);
		applicationIconDictionary.put("fonticon-enquiries", R.string.icon_enquiries);
		applicationIconDictionary.put("fonticon-enquiries-o", R.string.icon_enquiries_o);
		applicationIconDictionary.put("fonticon-project", R.string.icon_project);
		applicationIconDictionary.put("fonticon-project-o", R.string.icon_project_o);
		applicationIconDictionary.put("fonticon-contact", R.string.icon_contact);
		applicationIconDictionary.put("fonticon-contact-o", R.string.icon_contact_o);
		applicationIconDictionary.put("fonticon-tender", R.string.icon_tender);
		applicationIconDictionary.put("fonticon-tender-o", R.string.icon_tender_o);
		applicationIconDictionary.put("fonticon-workpackage", R.string.icon_workpackage);
		applicationIconDictionary.put("fonticon-workpackage-o", R.string.icon_workpackage_o);
		applicationIconDictionary.put("fonticon-organisation", R.string.icon_organisation);
		applicationIconDictionary.put("fonticon-organisation-o", R.string.icon_organisation_o);
		applicationIconDictionary.put("fonticon-wifi", R.string.icon_wifi);
		applicationIconDictionary.put("fonticon-wifi-off", R.string.icon_wifi_off);
		applicationIconDictionary.put("fonticon-key", R.string.icon_key);
		applicationIconDictionary.put("fonticon-key-off", R.string.icon_key_off);		
		applicationIconDictionary.put("fonticon-camera", R.string.icon_camera);
		applicationIconDictionary.put("fonticon-qrcode", R.string.icon_qrcode);
		applicationIconDictionary.put("fonticon-form", R.string.icon_form);
		applicationIconDictionary.put("fonticon-form-submitted", R.string.icon_form_submitted);
		applicationIconDictionary.put("fonticon-form-clear", R.string.icon_form_clear);
		applicationIconDictionary.put("fonticon-sliders", R.string.icon_sliders);
		applicationIconDictionary.put("fonticon-tree-dotsfull", R.string.icon_tree_dotsfull);
		applicationIconDictionary.put("fonticon-tree-dots", R.string.icon_tree_dots);
		applicationIconDictionary.put("fonticon-enlarge-over", R.string.icon_enlarge_over);
		applicationIconDictionary.put("fonticon-expand", R.string.icon_expand);
		applicationIconDictionary.put("fonticon-refresh", R.string.icon_refresh);
		applicationIconDictionary.put("fonticon-cancel-circle", R.string.icon_cancel_cirle);
		applicationIconDictionary.put("fonticon-cancel", R.string.icon_cancel);
		applicationIconDictionary.put("fonticon-cancel2", R.string.icon_cancel2);
		applicationIconDictionary.put("fonticon-bars", R.string.icon_bars);
		applicationIconDictionary.put("fonticon-sphere", R.string.icon_sphere);
		applicationIconDictionary.put("fonticon-undo", R.string.icon_undo);
		applicationIconDictionary.put("fonticon-redo", R.string.icon_redo);
		applicationIconDictionary.put("fonticon-numeric_alt", R.string.icon_numeric_alt);
		applicationIconDictionary.put("fonticon-numeric", R.string.icon_numeric);
		applicationIconDictionary.put("fonticon-dropdown", R.string.icon_dropdown);
		applicationIconDictionary.put("fonticon-date", R.string.icon_date);
		applicationIconDictionary.put("fonticon-pencil", R.string.icon_pencil);
		applicationIconDictionary.put("fonticon-paint-brush", R.string.icon_paint_brush);
		applicationIconDictionary.put("fonticon-magnify", R.string.icon_magnify);
		applicationIconDictionary.put("fonticon-clock-o", R.string.icon_clock_o);
		applicationIconDictionary.put("fonticon-search", R.string.icon_search);
		applicationIconDictionary.put("fonticon-spinner", R.string.icon_spinner);
		applicationIconDictionary.put("fonticon-exclamation-circle", R.string.icon_exclamation_triangle);
		applicationIconDictionary.put("fonticon-envelope-o", R.string.icon_envelope_o);
		// Email file types are registered both with and without a leading dot. A caller that
		// builds the name as "fonticon-" plus an extension gets the envelope id for ".eml", "eml",
		// ".msg" or "msg" alike.
		applicationIconDictionary.put("fonticon-.eml", R.string.icon_envelope_o);
		applicationIconDictionary.put("fonticon-eml", R.string.icon_envelope_o);
		applicationIconDictionary.put("fonticon-.msg", R.string.icon_envelope_o);
		applicationIconDictionary.put("fonticon-msg", R.string.icon_envelope_o);
		applicationIconDictionary.put("fonticon-star", R.string.icon_star);
		applicationIconDictionary.put("fonticon-star-o", R.string.icon_star_o);
		applicationIconDictionary.put("fonticon-user", R.string.icon_user);
		applicationIconDictionary.put("fonticon-th-large", R.string.icon_th_large);
		applicationIconDictionary.put("fonticon-th", R.string.icon_th);
		applicationIconDictionary.put("fonticon-th-list", R.string.icon_th_list);
		applicationIconDictionary.put("fonticon-clipboard", R.string.icon_clipboard);
		applicationIconDictionary.put("fonticon-check", R.string.icon_check);
		applicationIconDictionary.put("fonticon-close", R.string.icon_close);
		applicationIconDictionary.put("fonticon-search-plus", R.string.icon_search_plus);
		applicationIconDictionary.put("fonticon-search-minus", R.string.icon_search_minus);
		applicationIconDictionary.put("fonticon-cog", R.string.icon_cog);
		applicationIconDictionary.put("fonticon-trash-o", R.string.icon_trash_o);
		applicationIconDictionary.put("fonticon-home", R.string.icon_home);
		applicationIconDictionary.put("fonticon-upload", R.string.icon_upload);
		applicationIconDictionary.put("fonticon-download", R.string.icon_download);
		applicationIconDictionary.put("fonticon-reload", R.string.icon_reload);
		applicationIconDictionary.put("fonticon-lock", R.string.icon_lock);
		applicationIconDictionary.put("fonticon-unlock-alt", R.string.icon_unlock_alt);
		applicationIconDictionary.put("fonticon-tag", R.string.icon_tag);
		applicationIconDictionary.put("fonticon-print", R.string.icon_print);
		applicationIconDictionary.put("fonticon-font", R.string.icon_font);
		applicationIconDictionary.put("fonticon-bold", R.string.icon_bold);
		applicationIconDictionary.put("fonticon-italic", R.string.icon_italic);
		applicationIconDictionary.put("fonticon-video-camera", R.string.icon_video_camera);
		applicationIconDictionary.put("fonticon-image", R.string.icon_image);
		applicationIconDictionary.put("fonticon-map-marker", R.string.icon_map_marker);
		applicationIconDictionary.put("fonticon-map-marker-o", R.string.icon_map_marker_o);
		applicationIconDictionary.put("fonticon-tint", R.string.icon_tint);
		applicationIconDictionary.put("fonticon-edit", R.string.icon_edit);
		applicationIconDictionary.put("fonticon-share-square-o", R.string.icon_share_square_o);
		applicationIconDictionary.put("fonticon-check-square-o", R.string.icon_check_square_o);
		applicationIconDictionary.put("fonticon-sign-out", R.string.icon_sign_out);
		applicationIconDictionary.put("fonticon-sign-in", R.string.icon_sign_in);
		applicationIconDictionary.put("fonticon-chevron-up", R.string.icon_chevron_up);
		applicationIconDictionary.put("fonticon-chevron-down", R.string.icon_chevron_down);
		applicationIconDictionary.put("fonticon-chevron-left", R.string.icon_chevron_left);
		applicationIconDictionary.put("fonticon-chevron-right", R.string.icon_chevron_right);		
		applicationIconDictionary.put("fonticon-happy-circle", R.string.icon_happy_circle);
		applicationIconDictionary.put("fonticon-indifferent-circle", R.string.icon_indifferent_circle);
		applicationIconDictionary.put("fonticon-sad-circle", R.string.icon_sad_circle);
		applicationIconDictionary.put("fonticon-lock-circle", R.string.icon_lock_circle);
		applicationIconDictionary.put("fonticon-plus-circle", R.string.icon_plus_circle);
		applicationIconDictionary.put("fonticon-minus-circle", R.string.icon_minus_circle);
		applicationIconDictionary.put("fonticon-times-circle", R.string.icon_times_circle);
		applicationIconDictionary.put("fonticon-check-circle", R.string.icon_check_circle);
		applicationIconDictionary.put("fonticon-question-circle", R.string.icon_question_circle);
		applicationIconDictionary.put("fonticon-info-circle", R.string.icon_info_circle);
		applicationIconDictionary.put("fonticon-ban", R.string.icon_ban);
		applicationIconDictionary.put("fonticon-plus", R.string.icon_plus);
		applicationIconDictionary.put("fonticon-minus", R.string.icon_minus);
		applicationIconDictionary.put("fonticon-gift", R.string.icon_gift);
		applicationIconDictionary.put("fonticon-leaf", R.string.icon_leaf);
		applicationIconDictionary.put("fonticon-comment", R.string.icon_comment);
		applicationIconDictionary.put("fonticon-magnet", R.string.icon_magnet);
		applicationIconDictionary.put("fonticon-shopping-cart", R.string.icon_shopping_cart);
		applicationIconDictionary.put("fonticon-folder", R.string.icon_folder);
		applicationIconDictionary.put("fonticon-folder-open", R.string.icon_folder_open);
		applicationIconDictionary.put("fonticon-folder-o", R.string.icon_folder_o);
		applicationIconDictionary.put("fonticon-folder-open-o", R.string.icon_folder_open_o);
		applicationIconDictionary.put("fonticon-thumb-tack", R.string.icon_thumb_tack);
		applicationIconDictionary.put("fonticon-phone", R.string.icon_phone);
		applicationIconDictionary.put("fonticon-group", R.string.icon_group);
		applicationIconDictionary.put("fonticon-chain", R.string.icon_chain);
		applicationIconDictionary.put("fonticon-paperclip", R.string.icon_paperclip);
		applicationIconDictionary.put("fonticon-floppy-o", R.string.icon_floppy_o);
		applicationIconDictionary.put("fonticon-square", R.string.icon_square);
		applicationIconDictionary.put("fonticon-list-ul", R.string.icon_list_ul);
		applicationIconDictionary.put("fonticon-list-ol", R.string.icon_list_ol);
		applicationIconDictionary.put("fonticon-underline", R.string.icon_underline);
		applicationIconDictionary.put("fonticon-caret-down", R.string.icon_caret_down);
		applicationIconDictionary.put("fonticon-caret-up", R.string.icon_caret_up);
		applicationIconDictionary.put("fonticon-caret-left", R.string.icon_caret_left);
		applicationIconDictionary.put("fonticon-caret-right", R.string.icon_caret_right);
		applicationIconDictionary.put("fonticon-sort", R.string.icon_sort);
		applicationIconDictionary.put("fonticon-sort-desc", R.string.icon_sort_desc);
		applicationIconDictionary.put("fonticon-sort-asc", R.string.icon_sort_asc);
		applicationIconDictionary.put("fonticon-envelope", R.string.icon_envelope);
		applicationIconDictionary.put("fonticon-rotate-left", R.string.icon_rotate_left);
		applicationIconDictionary.put("fonticon-dashboard", R.string.icon_dashboard);
		applicationIconDictionary.put("fonticon-comment-o", R.string.icon_comment_o);
		applicationIconDictionary.put("fonticon-bolt", R.string.icon_bolt);
		applicationIconDictionary.put("fonticon-lightbulb-o", R.string.icon_lightbulb_o);
		applicationIconDictionary.put("fonticon-tablet", R.string.icon_tablet);
		applicationIconDictionary.put("fonticon-mobile", R.string.icon_mobile);
		applicationIconDictionary.put("fonticon-quote-left", R.string.icon_quote_left);
		applicationIconDictionary.put("fonticon-quote-right", R.string.icon_quote_right);
		applicationIconDictionary.put("fonticon-circle", R.string.icon_circle);
		applicationIconDictionary.put("fonticon-code", R.string.icon_code);
		applicationIconDictionary.put("fonticon-location-arrow", R.string.icon_location_arrow);
		applicationIconDictionary.put("fonticon-question", R.string.icon_question);
		applicationIconDictionary.put("fonticon-info", R.string.icon_info);
		applicationIconDictionary.put("fonticon-exclamation", R.string.icon_exclamation);
		applicationIconDictionary.put("fonticon-ellipsis-h", R.string.icon_ellipsis_h);
		applicationIconDictionary.put("fonticon-plus-square", R.string.icon_plus_square);
		applicationIconDictionary.put("fonticon-minus-square", R.string.icon_minus_square);
		applicationIconDictionary.put("fonticon-plus-square-o", R.string.icon_plus_square_o);
		applicationIconDictionary.put("fonticon-minus-square-o", R.string.icon_minus_square_o);
		applicationIconDictionary.put("fonticon-newspaper", R.string.icon_newspaper);
		applicationIconDictionary.put("fonticon-file", R.string.icon_file);
		applicationIconDictionary.put("fonticon-file-text", R.string.icon_file_text);
		applicationIconDictionary.put("fonticon-file-pdf", R.string.icon_file_pdf);
		applicationIconDictionary.put("fonticon-file-powerpoint", R.string.icon_file_powerpoint);
		applicationIconDictionary.put("fonticon-file-word", R.string.icon_file_word);
		applicationIconDictionary.put("fonticon-file-excel", R.string.icon_file_excel);
		applicationIconDictionary.put("fonticon-file-image", R.string.icon_file_image);
		applicationIconDictionary.put("fonticon-file-archive", R.string.icon_file_archive);
		applicationIconDictionary.put("fonticon-file-movie", R.string.icon_file_movie);
		// Also the getDocumentIcon fallback key, since DEFAULT_DOCUMENTS_ICON holds this same
		// text; null, empty and unknown document names all resolve to R.string.icon_file_o.
		applicationIconDictionary.put("fonticon-file-o", R.string.icon_file_o);
		applicationIconDictionary.put("fonticon-file-text-o", R.string.icon_file_text_o);
		// Extension aliases point at the outline (-o) ids, and getFullApplicationIcon may later
		// swap some of them. For example, "fonticon-txt" gives R.string.icon_file_text_o here, and
		// becomes R.string.icon_file_text through outlineToFullApplicationIconDictionary.
		applicationIconDictionary.put("fonticon-txt", R.string.icon_file_text_o);
		applicationIconDictionary.put("fonticon-.txt", R.string.icon_file_text_o);
		// The pdf, powerpoint, word, excel, image, archive and movie outline ids have no entry in
		// outlineToFullApplicationIconDictionary. getFullApplicationIcon therefore returns them
		// unchanged; "fonticon-.pdf" stays R.string.icon_file_pdf_o.
		applicationIconDictionary.put("fonticon-file-pdf-o", R.string.icon_file_pdf_o);
		applicationIconDictionary.put("fonticon-pdf", R.string.icon_file_pdf_o);
		applicationIconDictionary.put("fonticon-.pdf", R.string.icon_file_pdf_o);
		applicationIconDictionary.put("fonticon-file-powerpoint-o", R.string.icon_file_powerpoint_o);
		applicationIconDictionary.put("fonticon-ppt", R.string.icon_file_powerpoint_o);
		applicationIconDictionary.put("fonticon-.ppt", R.string.icon_file_powerpoint_o);
		applicationIconDictionary.put("fonticon-pptx", R.string.icon_file_powerpoint_o);
		applicationIconDictionary.put("fonticon-.pptx", R.string.icon_file_powerpoint_o);
		applicationIconDictionary.put("fonticon-file-word-o", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-doc", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-.doc", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-docx", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-.docx", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-asd", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-.asd", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-dotx", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-.dotx", R.string.icon_file_word_o);
		applicationIconDictionary.put("fonticon-file-excel-o", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-xls", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-.xls", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-xlsx", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-.xlsx", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-xml", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-.xml", R.string.icon_file_excel_o);
		applicationIconDictionary.put("fonticon-file-image-o", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-jpg", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-.jpg", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-jpeg", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-.jpeg", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-png", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-.png", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-tif", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-.tif", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-gif", R.string.icon_file_image_o);
		applicationIconDictionary.put("fonticon-.gif", R.string.icon_file_image_o);		
		applicationIconDictionary.put("fonticon-file-archive-o", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-zip", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-.zip", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-rar", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-.rar", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-jar", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-.jar", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-tar", R.string.icon_file_archive_o);
		applicationIconDictionary.put("fonticon-.tar", R.string.icon_file_archive_o);		
		applicationIconDictionary.put("fonticon-file-movie-o", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-avi", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-.avi", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-asf", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-.asf", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-mov", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-.mov", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-flv", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-.flv", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-swf", R.string.icon_file_movie_o);
		applicationIconDictionary.put("fonticon-.swf", R.string.icon_file_movie_o);		
		applicationIconDictionary.put("fonticon-sort-aplha-asc", R.string.icon_sort_alpha_asc);
		applicationIconDictionary.put("fonticon-sort-aplha-desc", R.string.icon_sort_alpha_desc);
		applicationIconDictionary.put("fonticon-sort-amount-asc", R.string.icon_sort_amount_asc);
		applicationIconDictionary.put("fonticon-sort-amount-desc", R.string.icon_sort_amount_desc);
		applicationIconDictionary.put("fonticon-sort-numeric-asc", R.string.icon_sort_numeric_asc);
		applicationIconDictionary.put("fonticon-sort-numeric-desc", R.string.icon_sort_numeric_desc);
		applicationIconDictionary.put("fonticon-twitter", R.string.icon_twitter);
		applicationIconDictionary.put("fonticon-facebook", R.string.icon_facebook);
		applicationIconDictionary.put("fonticon-linkedin-square", R.string.icon_linkedin_square);
		applicationIconDictionary.put("fonticon-youtube", R.string.icon_youtube);
		applicationIconDictionary.put("fonticon-dropbox", R.string.icon_dropbox);
		applicationIconDictionary.put("fonticon-apple", R.string.icon_apple);
		applicationIconDictionary.put("fonticon-windows", R.string.icon_windows);
		applicationIconDictionary.put("fonticon-android", R.string.icon_android);
		applicationIconDictionary.put("fonticon-skype", R.string.icon_skype);
		applicationIconDictionary.put("fonticon-bug", R.string.icon_bug);
		applicationIconDictionary.put("fonticon-fax", R.string.icon_fax);
		applicationIconDictionary.put("fonticon-automobile", R.string.icon_automobile);
		applicationIconDictionary.put("fonticon-life-bouy", R.string.icon_life_bouy);
		applicationIconDictionary.put("fonticon-binoculars", R.string.icon_binoculars);
		// Of the four notify entries, only the id for "fonticon-notify-o" is a key in
		// outlineToFullApplicationIconDictionary. getFullApplicationIcon returns the id for
		// "fonticon-notify-off-o" as it is.
		applicationIconDictionary.put("fonticon-notify", R.string.icon_notify);
		applicationIconDictionary.put("fonticon-notify-off", R.string.icon_notify_off);
		applicationIconDictionary.put("fonticon-notify-o", R.string.icon_notify_o);
		applicationIconDictionary.put("fonticon-notify-off-o", R.string.icon_notify_off_o);
		applicationIconDictionary.put("fonticon-excel", R.string.icon_excel);
		applicationIconDictionary.put("fonticon-expand-open", R.string.icon_expand_open);
		applicationIconDictionary.put("fonticon-expand-closed", R.string.icon_expand_closed);
		applicationIconDictionary.put("fonticon-circle-back", R.string.icon_circle_back);
		applicationIconDictionary.put("fonticon-triangle-back", R.string.icon_triangle_back);
		applicationIconDictionary.put("fonticon-us", R.string.icon_US);
		applicationIconDictionary.put("fonticon-us-back", R.string.icon_US_back);
		applicationIconDictionary.put("fonticon-clippy", R.string.icon_clippy);
		applicationIconDictionary.put("fonticon-google", R.string.icon_google);
		applicationIconDictionary.put("fonticon-bing", R.string.icon_bing);
		applicationIconDictionary.put("fonticon-droplet-off", R.string.icon_droplet_off);
		applicationIconDictionary.put("fonticon-brush", R.string.icon_brush);
		applicationIconDictionary.put("fonticon-erase", R.string.icon_erase);
		applicationIconDictionary.put("fonticon-deltek", R.string.icon_deltek);
		
		// Outline application icons mapped to their full (non-outline) versions.
		outlineToFullApplicationIconDictionary.put(R.string.icon_star_o, R.string.icon_star);
		// Every key in this block is an id stored as a value in applicationIconDictionary, so
		// getFullApplicationIcon can reach each of them. An id added here that no name maps to
		// would never be looked up, because the only key passed in is getApplicationIcon's result.
		outlineToFullApplicationIconDictionary.put(R.string.icon_project_o, R.string.icon_project);
		outlineToFullApplicationIconDictionary.put(R.string.icon_campaign_o, R.string.icon_campaign);
		outlineToFullApplicationIconDictionary.put(R.string.icon_enquiries_o, R.string.icon_enquiries);
		outlineToFullApplicationIconDictionary.put(R.string.icon_contact_o, R.string.icon_contact);
		// Covers every name that resolves to R.string.icon_file_text_o, the txt aliases included,
		// because the sparse array is keyed on the id and not on the name.
		outlineToFullApplicationIconDictionary.put(R.string.icon_file_text_o, R.string.icon_file_text);
		outlineToFullApplicationIconDictionary.put(R.string.icon_workpackage_o, R.string.icon_workpackage);
		outlineToFullApplicationIconDictionary.put(R.string.icon_organisation_o, R.string.icon_organisation);
		outlineToFullApplicationIconDictionary.put(R.string.icon_map_marker_o, R.string.icon_map_marker);
		outlineToFullApplicationIconDictionary.put(R.string.icon_folder_o, R.string.icon_folder);
		outlineToFullApplicationIconDictionary.put(R.string.icon_folder_open_o, R.string.icon_folder_open);
		outlineToFullApplicationIconDictionary.put(R.string.icon_notify_o, R.string.icon_notify);
		outlineToFullApplicationIconDictionary.put(R.string.icon_magnify, R.string.icon_magnify);
	}
	
	/**
	 * Resolves an activity icon name to its string resource id. For example, "ActivityIcon-HR"
	 * becomes "activityicon-hr" and returns R.string.activityIcon_hr, while "hr" misses and
	 * returns R.string.activityIcon_default.
	 */
	public static int getActivityIcon(String resourceName) {
		int iconResource;
		String iconName;
		
		// The null test comes first, so equals is never called on null. Whitespace-only input is
		// not treated as empty: it is lowercased, misses the map and reaches the same default
		// through the fallback branch.
		if (resourceName == null || resourceName.equals(""))
			iconName = DEFAULT_ACTIVTY_ICON;
		else
			iconName = resourceName.toLowerCase(Locale.ROOT);
		
		// The default branch depends on the DEFAULT_ACTIVTY_ICON entry put in the static block.
		// HashMap.get returns null for a missing key, and assigning null to an int throws
		// NullPointerException.
		iconResource = activityIconDictionary.containsKey(iconName) 
						? activityIconDictionary.get(iconName)
						: activityIconDictionary.get(DEFAULT_ACTIVTY_ICON);
		
		// Always a value stored in activityIconDictionary; an unknown name gets the default id,
		// never 0 or another sentinel.
		return iconResource;
	}
	
	/**
	 * Follows the same steps as getActivityIcon, but against the knockout map and its own default.
	 * A name with the activityicon- prefix is not translated, so "activityicon-hr" returns
	 * R.string.knockoutIcon_default.
	 */
	public static int getActivityKnockoutIcon(String resourceName) {
		int iconResource;
		String iconName;
		
		// The lowercasing below uses Locale.ROOT so that the result does not depend on the device
		// locale. With a Turkish default locale, plain toLowerCase() turns "I" into a dotless ı,
		// and names such as "KNOCKOUTICON-HR" would miss every key.
		if (resourceName == null || resourceName.equals(""))
			iconName = DEFAULT_ACTIVTYKNOCKOUT_ICON;
		else
			iconName = resourceName.toLowerCase(Locale.ROOT);
		
		// Matching is case-insensitive only because the input is lowercased. When iconName already
		// equals the default key, both branches give the same id.
		iconResource = activityKnockoutIconDictionary.containsKey(iconName) 
						? activityKnockoutIconDictionary.get(iconName)
						: activityKnockoutIconDictionary.get(DEFAULT_ACTIVTYKNOCKOUT_ICON);
		
		// Never null, since both branches read keys that the static block put into the map.
		return iconResource;
	}
	
	/**
	 * Applies getActivityIcon's steps to applicationIconDictionary; getFullApplicationIcon calls
	 * it too. Null, "" and unknown names resolve to R.string.icon_WF_animateCog through
	 * DEFAULT_APPLICATION_ICON. For example, "FONTICON-.PDF" lowercases to "fonticon-.pdf" and
	 * returns R.string.icon_file_pdf_o.
	 */
	public static int getApplicationIcon(String resourceName) {
		int iconResource;
		String iconName;
		
		// An empty string is replaced by the default key before any lookup, so "" and null both
		// give the default id without touching the containsKey branch.
		if (resourceName == null || resourceName.equals(""))
			iconName = DEFAULT_APPLICATION_ICON;
		else
			iconName = resourceName.toLowerCase(Locale.ROOT);
		
		// The map is only read here, after the static initializer has finished, so the two
		// separate lookups see the same contents.
		iconResource = applicationIconDictionary.containsKey(iconName)
						? applicationIconDictionary.get(iconName)
						: applicationIconDictionary.get(DEFAULT_APPLICATION_ICON);
		
		// The result is one of the ids stored in applicationIconDictionary; an outline id is
		// returned as an outline id, and only getFullApplicationIcon swaps it.
		return iconResource;
	}
	
	/**
	 * Reads the same applicationIconDictionary as getApplicationIcon and differs only in the
	 * fallback. Null, "" and unknown names give R.string.icon_file_o instead of
	 * R.string.icon_WF_animateCog. A known name that is not a file type still resolves normally;
	 * "fonticon-cog" returns R.string.icon_cog.
	 */
	public static int getDocumentIcon(String resourceName) {
		int iconResource;
		String iconName;
		
		// The default substitution and lowercasing are the same as in getApplicationIcon, so
		// "fonticon-DOCX" and "fonticon-docx" both reach R.string.icon_file_word_o.
		if (resourceName == null || resourceName.equals(""))
			iconName = DEFAULT_DOCUMENTS_ICON;
		else
			iconName = resourceName.toLowerCase(Locale.ROOT);
		
		// The fallback key is found through the literal "fonticon-file-o" entry in the static
		// block, because DEFAULT_DOCUMENTS_ICON itself is never passed to put.
		iconResource = applicationIconDictionary.containsKey(iconName)
						? applicationIconDictionary.get(iconName)
						: applicationIconDictionary.get(DEFAULT_DOCUMENTS_ICON);
		
		// As in the other lookups, the value is unboxed from a stored Integer, so this method
		// throws only if the file-o entry is gone from the map.
		return iconResource;
	}
	
	/**
	 * Starts from getApplicationIcon and so keeps its lowercasing and default. For example,
	 * "fonticon-star-o" gives R.string.icon_star_o, which is swapped to R.string.icon_star.
	 * "fonticon-cog" gives R.string.icon_cog, which has no entry and is returned as it is. Null
	 * gives R.string.icon_WF_animateCog, also unchanged.
	 */
	public static int getFullApplicationIcon(String resourceName) {
		// The swap works on the resource id, not on the name, so every alias that shares an
		// outline id is swapped as well.
		int iconResource = getApplicationIcon(resourceName);
		// Passing iconResource as the second argument makes a miss return the input id;
		// SparseIntArray.get(key) with no fallback would return 0 for a key it does not hold.
		return outlineToFullApplicationIconDictionary.get(iconResource, iconResource); 
	}
}

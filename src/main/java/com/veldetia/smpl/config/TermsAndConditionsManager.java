/*
 * Builds terms-and-conditions sections from numbered string resources and joins them into one
 * summary text. The String hash of that text acts as a version. checkAndUpdateHash compares it
 * with a given hash, and on a mismatch it stores the current hash in a private preferences file
 * and schedules a network request. Every call also marks the check job done. A packet summary
 * built from available packets is offered separately.
 */
package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.menu.TermsSection;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.HashUtil;
import com.veldetia.smpl.util.HtmlFormatter;

import java.util.List;

public class TermsAndConditionsManager {

  public static final CharSequence EMPTY = "";

  @SuppressLint("StaticFieldLeak")
  private static volatile TermsAndConditionsManager instance;

  public final Context context;

  /**
   * Stays null until buildSections runs, and computeHash triggers that build on first use.
   */
  private CharSequence summaryText;

  public TermsSection[] sections;

  private TermsAndConditionsManager(Context context) {
    this.context = context.getApplicationContext();
    summaryText = null;
    sections = null;
  }

  public static TermsAndConditionsManager getInstance(Context context) {
    TermsAndConditionsManager localInstance = instance;
    if (localInstance == null) {
      synchronized (TermsAndConditionsManager.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new TermsAndConditionsManager(context);
        }
      }
    }
    return localInstance;
  }

   // stores the current hash and requests an update when it differs from the given one
   public void checkAndUpdateHash(String tecUpdateHash) {
    // The incoming string is parsed with 0 passed as the fallback value.
    final int lastHash = HashUtil.parse(tecUpdateHash, 0);
    final int currentHash = computeHash();

    // On a mismatch the local hash is saved first, then sent as a digit string built from the
    // given digit set.
    if (currentHash != lastHash) {

      saveHash(currentHash);

      final String currentTcVersionUpdateId = HashUtil.toDigits(currentHash, "1234567890");
      ClientNetworkJob.schedule(context, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE", new InteractionEvents.TecHashRequest(currentTcVersionUpdateId));
    }

    // Runs whether or not the hashes differed, so the check counts as done after every call.
    ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK");
  }

  public void saveHash(final int hash) {
    final SharedPreferences preferences = getPreferences();
    // Writes only when the stored value differs. apply() persists asynchronously.
    if (preferences.getInt("com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_HASH", 0) != hash) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_HASH", hash);
      editor.apply();
    }
  }

  public void saveAcceptedOnce(final boolean value) {
    final SharedPreferences preferences = getPreferences();
    if (preferences.getBoolean("com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_ACCEPTED_ONCE", false) != value) {
      final SharedPreferences.Editor editor = getPreferences().edit();
      editor.putBoolean("com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_ACCEPTED_ONCE", value);
      editor.apply();
    }
  }

  /**
   * Example: with a count of 2, sections[0] comes from text_terms_conditions_msg_title_1 and
   * text_terms_conditions_msg_section_1, and sections[1] from the names ending in _2. The summary
   * is then title1, two newlines, body1, four newlines, and the same again for section 2. Missing
   * strings become empty, and an empty body is added as an empty span.
   */
  public void buildSections() {
    final Resources resources = context.getResources();
    final String packageName = context.getPackageName();
    int sectionsNumber = resources.getInteger(R.integer.terms_conditions_sections_mandatory);
    TermsSection[] newSections = new TermsSection[sectionsNumber];
    CharSequence summary = EMPTY;
    for (int i = 1; i <= sectionsNumber; i++) {
      String title = getStringByName("text_terms_conditions_msg_title_" + i, resources, packageName);
      String body = getStringByName("text_terms_conditions_msg_section_" + i, resources, packageName);

      newSections[i - 1] = new TermsSection(title, body);

      Spanned formattedBody = new SpannableString(EMPTY);
      if (!body.isEmpty()) {
        SpannableString linkifiedBody = new SpannableString(body);
        Linkify.addLinks(linkifiedBody, Linkify.WEB_URLS);
        formattedBody = HtmlFormatter.format(linkifiedBody.toString());
      }
      summary = TextUtils.concat(summary, title, "\n\n", formattedBody, "\n\n\n\n");
    }
    // Both fields are assigned only after the loop finishes, so readers never see a half-filled
    // array.
    this.sections = newSections;
    this.summaryText = summary;
  }

  public static String getStringByName(String valueName, Resources resources, String packageName) {
    // getIdentifier returns 0 when no string has that name, and the method then returns an empty
    // string.
    int id = resources.getIdentifier(valueName, "string", packageName);
    if (id != 0) {
      return resources.getString(id);
    }
    return EMPTY.toString();
  }

  public String buildPacketSummary() {
    String packetSummary = EMPTY.toString();
    List<Packet> packets = PacketManager.getInstance(context).getAvailablePackets();
    for (int i = 0, last = packets.size() - 1; i <= last; i++) {
      Packet packet = packets.get(i);
      String durationText = DurationFormatter.format(context, packet.getDuration()).toString();
      // Example: a packet with getFuq() 2500 shows as "2 MB", because integer division drops the
      // remainder. "<br>" separates entries and is not added after the last one, and an empty list
      // gives "".
      packetSummary += durationText + ": " + packet.getFuq() / 1000L + " MB" + (i == last ? "" : "<br>");
    }
    return packetSummary;
  }

  public SharedPreferences getPreferences() {
    // A preferences file separate from the app's defaults, named as the package name plus
    // ".TermsAndConditionsManager".
    return context.getSharedPreferences(context.getPackageName() + ".TermsAndConditionsManager", Context.MODE_PRIVATE);
  }

  public int computeHash() {
    if (summaryText == null) {
      buildSections();
    }
    // After the first build, the cached summary is reused, so the hash changes only when
    // buildSections runs again.
    return summaryText.toString().hashCode();
  }

}

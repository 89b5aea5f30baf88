/*
 * Describes a poke: id, title, type, linked packet ids, a discount, an icon, target surfaces,
 * priority, an action and per-language texts. Fields start at the UNSET sentinel, empty lists,
 * priority -1 and a new PokeAction, so a poke whose id was never set counts as empty. Callers read
 * the targets to choose where it is shown, take text from getLocalizedLang and run execAction.
 */
package com.veldetia.smpl.pojo;

import android.content.Context;

import com.veldetia.smpl.helper.IntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Poke {

    public static final String UNSET = "com.veldetia.smpl.pojo.Poke.UNSET";
    public static final String POKE_TYPE_SMPL = "poke";
    public static final String POKE_TYPE_REWARDS = "rewards";
    public static final String POKE_TYPE_HOUSEPOKES = "housepokes";
    public static final String POKE_TYPE_PACKETS = "packets";

    public static final String TARGET_NOTIFICATION = "notification";
    public static final String TARGET_CLIENT = "client";

    private String id = UNSET,
            title = UNSET,
            type = UNSET;
    private List<String> packetids = new ArrayList<>();
    private int globaldiscount = 0;
    private String icon = UNSET;
    private List<String> targets = new ArrayList<>();
    private int priority = -1;
    private PokeAction action = new PokeAction();
    private List<PokeLang> langs = new ArrayList<>();

    public Poke() {
    }

    /**
     * Only the id decides emptiness: a poke with a title and targets but an UNSET id is still
     * empty.
     */
    public boolean isEmpty() {
        return Poke.UNSET.equals(id);
    }

    /**
     * Exact, case-sensitive match; a null list passed to setTargets makes this throw
     * NullPointerException.
     */
    public boolean showInNotification() {
        return targets.contains(TARGET_NOTIFICATION);
    }

    public boolean showInClient() {
        return targets.contains(TARGET_CLIENT);
    }

    public String getId() {
        return id;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setAction(PokeAction action) {
        this.action = action;
    }

    public PokeAction getAction() {
        return action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getPacketids() {
        return packetids;
    }

    public void setPacketids(List<String> packetids) {
        this.packetids = packetids;
    }

    public int getGlobaldiscount() {
        return globaldiscount;
    }

    public void setGlobaldiscount(int globaldiscount) {
        this.globaldiscount = globaldiscount;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setPokeLangs(List<PokeLang> langs) {
        this.langs = langs;
    }

    public List<PokeLang> getPokeLangs() {
        return langs;
    }

    /**
     * The first packet id wins; an empty list yields the literal fallback string rather than null.
     */
    public String getPreferredPacketId() {
        return !packetids.isEmpty() ? packetids.get(0) : "com.veldetia.smpl.data.Item.UNSET";
    }

    /**
     * Compares each entry's language with the default locale's language, ignoring case, so default
     * "de" matches "DE". With no match the first entry is returned, and with no entries a new
     * PokeLang. An entry whose getLanguage returns null throws NullPointerException.
     */
    public PokeLang getLocalizedLang() {
        for (PokeLang lang : langs) {
            if (lang.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                return lang;
            }
        }
        return !langs.isEmpty() ? langs.get(0) : new PokeLang();
    }

    /**
     * Returns true only after handing the link to IntentHelper.openLink. This needs the poke and
     * its action both non-empty and the action type exactly "openlink"; any other type returns
     * false.
     */
    public boolean execAction(Context context) {
        boolean success = false;
        if (!isEmpty() && !action.isEmpty() && "openlink".equals(action.getType())) {
            IntentHelper.openLink(context, action.getLink());
            success = true;
        }
        return success;
    }
}

/*
 * Flattens a BootSkeletonModel into one list of typed items and binds them to three kinds of view
 * holder. Each section becomes a header, followed by that section's rows, or by a single hint item
 * when the section has no rows. submit() replaces the whole list and the palette and resets the
 * clock used for relative times; highlight() and clear() change state and refresh every item.
 * Binding takes colours from the current palette and falls back to the light set if nothing has
 * been submitted yet. positionOf() maps a row id back to its list index.
 */
package se.fensatix.chat;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** List adapter for the boot skeleton's sections, empty-section hints and rows. */
final class BootSkeletonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * These values are stored in Item.type and returned by getItemViewType, and onCreateViewHolder
   * uses them to pick the layout to inflate.
   */
  private static final int TYPE_SECTION = 0;
  private static final int TYPE_ROW = 1;
  private static final int TYPE_HINT = 2;

  /**
   * A flat list whose index equals the adapter position, so positionOf results can be passed
   * straight to RecyclerView.
   */
  private final List<Item> items = new ArrayList<>();
  /**
   * Null until submit() runs or paletteOrFallback fills it lazily.
   */
  private BootPalette palette;
  /**
   * Compared by equals with row ids in bindRow; null means no row is highlighted.
   */
  private String highlightId;
  /**
   * Reference time for relative timestamps, refreshed only by submit(), so every row in one
   * submission is measured against the same instant and labels do not advance between submits.
   */
  private long now = System.currentTimeMillis();

  /**
   * Rebuilds the list from scratch. For example, section A with two rows and an empty section B
   * give five items: A, row, row, B, hint. A null model leaves the list empty, but the palette is
   * still replaced.
   */
  void submit(BootSkeletonModel model, BootPalette nextPalette) {
    palette = nextPalette;
    now = System.currentTimeMillis();
    items.clear();
    if (model != null) {
      for (BootSkeletonModel.Section section : model.sections) {
        items.add(Item.section(section));
        if (section.rows.isEmpty()) {
          items.add(Item.hint(section));
        } else {
          for (BootSkeletonModel.Row row : section.rows) items.add(Item.row(row));
        }
      }
    }
    // A full refresh is needed because the list was rebuilt wholesale and no diff is computed.
    notifyDataSetChanged();
  }

  /**
   * Empties the list and drops the highlight, but keeps the palette and the reference time.
   */
  void clear() {
    items.clear();
    highlightId = null;
    notifyDataSetChanged();
  }

  /**
   * Passing null clears the highlight; every item is rebound even though only the old and new
   * highlighted rows change colour.
   */
  void highlight(String rowId) {
    highlightId = rowId;
    notifyDataSetChanged();
  }

  /**
   * A linear scan that returns the first row with a matching id. It returns NO_POSITION for a null
   * or unknown id, and section and hint items never match because only rows are checked.
   */
  int positionOf(String rowId) {
    if (rowId == null) return RecyclerView.NO_POSITION;
    for (int i = 0; i < items.size(); i++) {
      Item item = items.get(i);
      if (item.type == TYPE_ROW && rowId.equals(item.row.id)) return i;
    }
    return RecyclerView.NO_POSITION;
  }

  @Override
  public int getItemCount() { return items.size(); }

  @Override
  public int getItemViewType(int position) { return items.get(position).type; }

  /**
   * Any type other than section or hint inflates the row layout.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (type == TYPE_SECTION) {
      return new SectionHolder(inflater.inflate(R.layout.item_boot_section, parent, false));
    }
    if (type == TYPE_HINT) {
      return new HintHolder(inflater.inflate(R.layout.item_boot_hint, parent, false));
    }
    return new RowHolder(inflater.inflate(R.layout.item_boot_row, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // A holder is bound only when the item carries the field its holder needs; otherwise nothing
    // is bound.
    Item item = items.get(position);
    if (holder instanceof SectionHolder && item.section != null) {
      bindSection((SectionHolder) holder, item.section);
    } else if (holder instanceof HintHolder && item.section != null) {
      bindHint((HintHolder) holder, item.section);
    } else if (holder instanceof RowHolder && item.row != null) {
      bindRow((RowHolder) holder, item.row);
    }
  }

  private void bindSection(SectionHolder holder, BootSkeletonModel.Section section) {
    BootPalette colors = paletteOrFallback(holder.itemView);
    holder.icon.setImageResource(iconForSection(section.id));
    holder.icon.setColorFilter(colors.fgSubtle);
    holder.label.setText(section.label);
    holder.label.setTextColor(colors.fg);
    // The badge appears only for a positive count, and formatCount caps it: 150 shows as "99+".
    if (section.unreadCount > 0) {
      holder.badge.setVisibility(View.VISIBLE);
      holder.badge.setText(formatCount(section.unreadCount));
      holder.badge.setBackgroundTintList(ColorStateList.valueOf(colors.accent));
      holder.badge.setTextColor(colors.accentFg);
    } else {
      holder.badge.setVisibility(View.GONE);
    }
    holder.chevron.setColorFilter(colors.fgSubtle);
  }

  private void bindHint(HintHolder holder, BootSkeletonModel.Section section) {
    BootPalette colors = paletteOrFallback(holder.itemView);
    holder.text.setText(hintForSection(section.id));
    holder.text.setTextColor(colors.fgSubtle);
  }

  private void bindRow(RowHolder holder, BootSkeletonModel.Row row) {
    BootPalette colors = paletteOrFallback(holder.itemView);
    boolean selected = highlightId != null && highlightId.equals(row.id);
    // A colour of 0 is transparent, which also removes a highlight left on a recycled view.
    holder.itemView.setBackgroundColor(selected ? colors.accentSoft : 0);
    holder.itemView.setAlpha(row.muted ? 0.6f : 1f);

    bindLead(holder, row, colors);

    holder.title.setText(row.title);
    // Unread rows get primary colour and bold text; read rows get muted colour and normal weight,
    // set both ways so recycled views are reset.
    holder.title.setTextColor(row.unreadCount > 0 ? colors.fg : colors.fgMuted);
    holder.title.setTypeface(null, row.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
    holder.e2ee.setVisibility(row.isE2ee ? View.VISIBLE : View.GONE);
    holder.e2ee.setColorFilter(colors.secure);
    holder.guest.setVisibility(row.hasGuestMembers ? View.VISIBLE : View.GONE);
    holder.guest.setBackgroundTintList(ColorStateList.valueOf(colors.surface3));
    holder.guest.setTextColor(colors.fgMuted);

    // E2EE rows never show a subtitle, whatever the model holds.
    String subtitle = row.isE2ee ? null : row.subtitle;
    if (subtitle != null && !subtitle.isEmpty()) {
      holder.subtitle.setVisibility(View.VISIBLE);
      holder.subtitle.setText(subtitle);
      holder.subtitle.setTextColor(colors.fgSubtle);
    } else {
      holder.subtitle.setVisibility(View.GONE);
    }
    holder.bell.setVisibility(row.muted ? View.VISIBLE : View.GONE);
    holder.bell.setColorFilter(colors.fgSubtle);
    // The timestamp shows only when there are no unread messages and a positive activity time. It
    // is measured from now at one-minute resolution in abbreviated form, so an activity five
    // minutes before the last submit reads as about five minutes ago.
    if (row.unreadCount == 0 && row.lastActivityMillis > 0) {
      holder.time.setVisibility(View.VISIBLE);
      holder.time.setText(DateUtils.getRelativeTimeSpanString(
        row.lastActivityMillis, now, DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE));
      holder.time.setTextColor(colors.fgSubtle);
    } else {
      holder.time.setVisibility(View.GONE);
    }

    if (row.mentionCount > 0) {
      holder.mention.setVisibility(View.VISIBLE);
      holder.mention.setText(formatCount(row.mentionCount));
      holder.mention.setBackgroundTintList(ColorStateList.valueOf(colors.mention));
      holder.mention.setTextColor(colors.mentionFg);
    } else {
      holder.mention.setVisibility(View.GONE);
    }
    if (row.unreadCount > 0) {
      holder.unread.setVisibility(View.VISIBLE);
      holder.unread.setText(formatCount(row.unreadCount));
      holder.unread.setBackgroundTintList(ColorStateList.valueOf(colors.accent));
      holder.unread.setTextColor(colors.accentFg);
    } else {
      holder.unread.setVisibility(View.GONE);
    }
  }

  /**
   * All three lead views are hidden first because holders are recycled. At most one is then shown:
   * a status dot for rooms, an initials avatar for direct messages that have initials, a direct
   * icon for other direct messages, and a channel icon for everything else.
   */
  private void bindLead(RowHolder holder, BootSkeletonModel.Row row, BootPalette colors) {
    holder.leadIcon.setVisibility(View.GONE);
    holder.avatar.setVisibility(View.GONE);
    holder.live.setVisibility(View.GONE);
    if (BootSkeletonModel.KIND_ROOM.equals(row.kind)) {
      holder.live.setVisibility(View.VISIBLE);
      // Rooms with unread messages get a fully opaque success-coloured dot; otherwise the dot is
      // fgSubtle at half opacity.
      holder.live.setBackgroundTintList(ColorStateList.valueOf(
        row.unreadCount > 0 ? colors.success : colors.fgSubtle));
      holder.live.setAlpha(row.unreadCount > 0 ? 1f : 0.5f);
      return;
    }
    if (row.isDirectMessage()) {
      String glyph = row.initials();
      if (!glyph.isEmpty()) {
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatar.setText(glyph);
        // A new oval drawable is made on each bind, so each avatar gets its own colour.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(parseColor(row.avatarColor, row.fallbackAvatarColor()));
        holder.avatar.setBackground(circle);
        return;
      }
      holder.leadIcon.setImageResource(R.drawable.ic_boot_direct);
    } else {
      holder.leadIcon.setImageResource(R.drawable.ic_boot_channel);
    }
    holder.leadIcon.setVisibility(View.VISIBLE);
    holder.leadIcon.setColorFilter(colors.fgSubtle);
  }

  /**
   * Builds and caches the light palette on first use when none was submitted; a later submit()
   * replaces it.
   */
  private BootPalette paletteOrFallback(View anchor) {
    if (palette != null) return palette;
    palette = BootPalette.of(anchor.getContext(), false);
    return palette;
  }

  /**
   * Color.parseColor throws IllegalArgumentException for an unknown format. A null or unparseable
   * raw value falls through to the fallback, and if that also fails to parse the result is dark
   * grey.
   */
  private static int parseColor(String raw, String fallback) {
    try {
      if (raw != null) return Color.parseColor(raw);
    } catch (IllegalArgumentException ignored) {}
    try {
      return Color.parseColor(fallback);
    } catch (IllegalArgumentException ignored) {
      return Color.DKGRAY;
    }
  }

  /**
   * 99 gives "99", and 100 or more gives "99+".
   */
  private static String formatCount(int count) { return count > 99 ? "99+" : String.valueOf(count); }

  /**
   * Ids not listed here, including "channels", get the channel icon.
   */
  private static int iconForSection(String id) {
    if ("favorites".equals(id)) return R.drawable.ic_boot_star;
    if ("direct".equals(id)) return R.drawable.ic_boot_direct;
    if ("rooms".equals(id)) return R.drawable.ic_boot_room;
    if ("archived".equals(id)) return R.drawable.ic_boot_archive;
    return R.drawable.ic_boot_channel;
  }

  /**
   * Returns a string resource id; unknown section ids get the generic empty-section text.
   */
  private static int hintForSection(String id) {
    if ("favorites".equals(id)) return R.string.boot_empty_favorites;
    if ("direct".equals(id)) return R.string.boot_empty_direct;
    if ("rooms".equals(id)) return R.string.boot_empty_rooms;
    if ("channels".equals(id)) return R.string.boot_empty_channels;
    if ("archived".equals(id)) return R.string.boot_empty_archived;
    return R.string.boot_empty_section;
  }

  /**
   * Exactly one of section or row is set, matching type: section and hint items carry the section,
   * and row items carry the row.
   */
  private static final class Item {
    final int type;
    final BootSkeletonModel.Section section;
    final BootSkeletonModel.Row row;

    private Item(int type, BootSkeletonModel.Section section, BootSkeletonModel.Row row) {
      this.type = type;
      this.section = section;
      this.row = row;
    }

    static Item section(BootSkeletonModel.Section section) { return new Item(TYPE_SECTION, section, null); }
    static Item hint(BootSkeletonModel.Section section) { return new Item(TYPE_HINT, section, null); }
    static Item row(BootSkeletonModel.Row row) { return new Item(TYPE_ROW, null, row); }
  }

  /**
   * Views are looked up once per inflated layout and reused on every rebind.
   */
  static final class SectionHolder extends RecyclerView.ViewHolder {
    final ImageView icon; final TextView label; final TextView badge;
    final ImageView chevron;

    SectionHolder(View view) {
      super(view);
      icon = view.findViewById(R.id.boot_section_icon);
      label = view.findViewById(R.id.boot_section_label);
      badge = view.findViewById(R.id.boot_section_badge);
      chevron = view.findViewById(R.id.boot_section_chevron);
    }
  }

  static final class HintHolder extends RecyclerView.ViewHolder {
    final TextView text;
    HintHolder(View view) { super(view); text = view.findViewById(R.id.boot_hint); }
  }

  static final class RowHolder extends RecyclerView.ViewHolder {
    final ImageView leadIcon; final TextView avatar; final View live;
    final TextView title; final ImageView e2ee; final TextView guest;
    final TextView subtitle; final ImageView bell; final TextView time;
    final TextView mention; final TextView unread;

    RowHolder(View view) {
      super(view);
      leadIcon = view.findViewById(R.id.boot_row_lead_icon);
      avatar = view.findViewById(R.id.boot_row_avatar);
      live = view.findViewById(R.id.boot_row_live);
      title = view.findViewById(R.id.boot_row_title);
      e2ee = view.findViewById(R.id.boot_row_e2ee);
      guest = view.findViewById(R.id.boot_row_guest);
      subtitle = view.findViewById(R.id.boot_row_subtitle);
      bell = view.findViewById(R.id.boot_row_bell);
      time = view.findViewById(R.id.boot_row_time);
      mention = view.findViewById(R.id.boot_row_mention);
      unread = view.findViewById(R.id.boot_row_unread);
    }
  }
}

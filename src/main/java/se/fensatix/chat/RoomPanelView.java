/*
 * A call-room panel built entirely in code: a vertical stack of a header (live dot, title,
 * participant count, dock and fullscreen buttons), a connection notice, a wrapping row of
 * participant chips, a chat bar and a row of call controls. The constructor only builds the view
 * tree and routes every tap to the Listener; no colors exist until render supplies a palette, and
 * the methods that apply colors return early while colors is null. setMic and setCamera keep their
 * state in fields, so it survives into a later render. Participant lists go through
 * RoomParticipantState, which yields the count and the chip models that ChipRow turns into views
 * and lays out.
 */
package se.fensatix.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

final class RoomPanelView extends LinearLayout {
    /**
     * Avatar backgrounds picked by avatarColor from a hash of the participant id; the array length
     * is the modulus, so adding or removing an entry changes which color every id gets.
     */
    private static final String[] AVATAR_COLORS = {
        "#6d28d9", "#1d4ed8", "#047857", "#7c2d12", "#b77a0b", "#0f766e", "#be123c", "#4338ca"
    };

    /**
     * One callback per tappable area; onMore receives the more button so a popup can anchor to it.
     */
    interface Listener {
        void onDock();
        void onFullscreen();
        void onChat();
        void onMic();
        void onCamera();
        void onSwitchCamera();
        void onShare();
        void onMore(View anchor);
        void onQuiz();
        void onLeave();
    }

    /**
     * Drives the notice text and the swap between mic icon and spinner in setStatus; only
     * CONNECTED hides the notice.
     */
    enum Status { CONNECTING, CONNECTED, RECONNECTING }

    private final Listener listener;
    private final float density;
    private final LinearLayout header;
    private final FrameLayout live;
    private final TextView livePing;
    private final TextView liveCore;
    private final TextView title;
    private final TextView count;
    private final ImageView dock;
    private final ImageView fullscreen;
    private final TextView notice;
    private final ChipRow chips;
    private final LinearLayout chat;
    private final TextView chatPreview;
    private final LinearLayout controls;
    private final FrameLayout micSlot;
    private final ImageView mic;
    private final ProgressBar micSpinner;
    private final ImageView camera;
    private final ImageView share;
    private final ImageView more;
    private final ImageView quiz;
    private final ImageView leave;
    /**
     * Null until the first render; every method that applies colors checks it and does nothing
     * before then.
     */
    private RoomPalette colors;
    /**
     * Starts true, so before any setMic call the mic slot is drawn in accent colors, not danger
     * colors.
     */
    private boolean micOn = true;
    /**
     * A long press asks for a camera switch only when both this and cameraCanSwitch are true.
     */
    private boolean cameraOn;
    private boolean cameraCanSwitch;

    RoomPanelView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // Read once here; every size in the panel goes through dp() with this factor.
        this.density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setClipToOutline(false);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), 0, dp(4), 0);
        // Two stacked 10dp views that render draws as circles: a faint ping halo under a solid
        // core. setStatus dims the whole frame to half alpha while not connected.
        live = new FrameLayout(context);
        LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(dp(10), dp(10));
        live.setLayoutParams(liveParams);
        livePing = new TextView(context);
        livePing.setLayoutParams(new FrameLayout.LayoutParams(dp(10), dp(10)));
        liveCore = new TextView(context);
        liveCore.setLayoutParams(new FrameLayout.LayoutParams(dp(10), dp(10)));
        live.addView(livePing);
        live.addView(liveCore);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(6);
        titleParams.rightMargin = dp(6);
        title.setLayoutParams(titleParams);
        count = new TextView(context);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        count.setGravity(Gravity.CENTER);
        count.setPadding(dp(6), 0, dp(6), 0);
        count.setMinWidth(dp(17));
        count.setMinimumHeight(dp(17));
        count.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        dock = icon(R.drawable.ic_room_collapse, R.string.room_dock, dp(26));
        // Turned 180 degrees so the collapse drawable points the other way for docking.
        dock.setRotation(180);
        dock.setOnClickListener(v -> listener.onDock());
        fullscreen = icon(R.drawable.ic_room_fullscreen, R.string.room_fullscreen, dp(26));
        fullscreen.setOnClickListener(v -> listener.onFullscreen());
        header.addView(live);
        header.addView(title);
        header.addView(count);
        // Zero-width spacer with weight 1; the title also has weight 1, so the two split the spare
        // width evenly and dock and fullscreen stay at the right edge.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(dock);
        header.addView(fullscreen);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        addView(header);

        notice = new TextView(context);
        notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setPadding(dp(12), 0, dp(12), 0);
        notice.setSingleLine(true);
        notice.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));
        // Stays hidden until setStatus reports a state other than CONNECTED; render changes its
        // text but never its visibility.
        notice.setVisibility(GONE);
        addView(notice);

        chips = new ChipRow(context);
        chips.setPadding(dp(10), dp(4), dp(10), dp(4));
        chips.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(chips);

        chat = new LinearLayout(context);
        chat.setOrientation(HORIZONTAL);
        chat.setGravity(Gravity.CENTER_VERTICAL);
        chat.setPadding(dp(12), 0, dp(12), 0);
        chat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        chat.setOnClickListener(v -> listener.onChat());
        // Children are added as icon, label, preview, chevron; render reaches the icon, label and
        // chevron by child index 0, 1 and 3, so inserting a child here shifts those casts.
        ImageView chatIcon = icon(R.drawable.ic_room_chat, R.string.room_chat, dp(14));
        TextView chatLabel = new TextView(context);
        chatLabel.setText(R.string.room_chat);
        chatLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chatLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        LinearLayout.LayoutParams chatLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chatLabelParams.leftMargin = dp(8);
        chatLabel.setLayoutParams(chatLabelParams);
        chatPreview = new TextView(context);
        chatPreview.setText(R.string.room_chat_preview);
        chatPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chatPreview.setSingleLine(true);
        chatPreview.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        previewParams.leftMargin = dp(8);
        previewParams.rightMargin = dp(8);
        chatPreview.setLayoutParams(previewParams);
        ImageView chevron = icon(R.drawable.ic_room_chevron_down, R.string.room_chat, dp(14));
        chat.addView(chatIcon);
        chat.addView(chatLabel);
        chat.addView(chatPreview);
        chat.addView(chevron);
        addView(chat);

        controls = new LinearLayout(context);
        controls.setOrientation(HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(8), 0, dp(8), 0);
        controls.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        // Holds the mic icon and a small spinner on top of each other; setStatus shows one and
        // hides the other.
        micSlot = new FrameLayout(context);
        micSlot.setLayoutParams(buttonParams());
        mic = icon(R.drawable.ic_room_mic, R.string.room_mic, dp(32));
        mic.setPadding(dp(8), dp(8), dp(8), dp(8));
        mic.setOnClickListener(v -> listener.onMic());
        micSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dp(14), dp(14));
        spinnerParams.gravity = Gravity.CENTER;
        micSpinner.setLayoutParams(spinnerParams);
        micSpinner.setVisibility(GONE);
        micSlot.addView(mic);
        micSlot.addView(micSpinner);
        // Taps on the slot reach onMic only while the mic is visible. During connecting the mic is
        // INVISIBLE, so it takes no touches itself and the slot ignores them too.
        micSlot.setOnClickListener(v -> {
            if (mic.getVisibility() == View.VISIBLE) listener.onMic();
        });

        camera = icon(R.drawable.ic_room_camera, R.string.room_camera, dp(32));
        camera.setPadding(dp(8), dp(8), dp(8), dp(8));
        camera.setOnClickListener(v -> listener.onCamera());
        // Always returns true to consume the long press, so releasing the finger does not also
        // fire onCamera, even when no switch was requested.
        camera.setOnLongClickListener(v -> {
            if (cameraOn && cameraCanSwitch) listener.onSwitchCamera();
            return true;
        });
        share = icon(R.drawable.ic_room_screen_share, R.string.room_share, dp(32));
        share.setPadding(dp(8), dp(8), dp(8), dp(8));
        share.setOnClickListener(v -> listener.onShare());
        more = icon(R.drawable.ic_room_more, R.string.room_more, dp(32));
        more.setPadding(dp(8), dp(8), dp(8), dp(8));
        more.setOnClickListener(v -> listener.onMore(more));
        quiz = icon(R.drawable.ic_room_quiz, R.string.room_quiz, dp(32));
        quiz.setPadding(dp(8), dp(8), dp(8), dp(8));
        quiz.setOnClickListener(v -> listener.onQuiz());
        leave = icon(R.drawable.ic_room_leave, R.string.room_leave, dp(32));
        leave.setPadding(dp(8), dp(8), dp(8), dp(8));
        leave.setOnClickListener(v -> listener.onLeave());
        controls.addView(micSlot);
        controls.addView(camera, buttonParams());
        controls.addView(share, buttonParams());
        controls.addView(more, buttonParams());
        controls.addView(quiz, buttonParams());
        controls.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        controls.addView(leave, buttonParams());
        addView(controls);
    }

    /**
     * Applies the palette to every view, resets the notice text, re-applies mic, camera and leave
     * state from the fields, and empties the chip row. Participants must be passed again after
     * each render to reappear.
     */
    void render(RoomPalette palette, String roomTitle) {
        colors = palette;
        BootPalette base = palette.base;
        setBackground(panelBackground(base));
        setElevation(dp(12));
        header.setBackgroundColor(base.surface2);
        // Same success color with alpha 0x66, roughly 40% opacity, so the ping reads as a soft
        // halo around the opaque core.
        livePing.setBackground(circle(withAlpha(base.success, 0x66)));
        liveCore.setBackground(circle(base.success));
        title.setTextColor(base.fg);
        title.setText(roomTitle);
        count.setTextColor(base.fgMuted);
        count.setBackground(rounded(base.surface2, 999));
        tint(dock, base.fgMuted);
        tint(fullscreen, base.fgMuted);
        notice.setBackgroundColor(base.surface2);
        notice.setTextColor(base.fgMuted);
        // Always resets to the connecting text regardless of the last status; a later setStatus
        // corrects it.
        notice.setText(R.string.room_connecting);
        chat.setBackgroundColor(base.surface);
        tint((ImageView) chat.getChildAt(0), base.fgMuted);
        ((TextView) chat.getChildAt(1)).setTextColor(base.fg);
        chatPreview.setTextColor(base.fgSubtle);
        tint((ImageView) chat.getChildAt(3), base.fgSubtle);
        controls.setBackgroundColor(base.surface);
        tint(mic, base.fgMuted);
        tint(camera, base.fgMuted);
        tint(share, base.fgMuted);
        tint(more, base.fgMuted);
        tint(quiz, base.fgMuted);
        // The mic and camera tints set just above are overridden by applyMicState and
        // applyCameraState, so those calls must stay after the plain tints.
        tint(leave, palette.danger);
        applyMicState();
        applyCameraState();
        applyLeaveState();
        // setColors stores the palette and clears the row first; setParticipants(null) then only
        // requests a layout, leaving the row empty.
        chips.setColors(palette);
        chips.setParticipants(null);
    }

    /**
     * Ignored before render. For RECONNECTING: the notice shows the reconnecting text, the spinner
     * appears, the mic becomes invisible and the live dot drops to 0.5 alpha.
     */
    void setStatus(Status status) {
        if (colors == null) return;
        boolean hidden = status == Status.CONNECTED;
        notice.setVisibility(hidden ? GONE : VISIBLE);
        notice.setText(status == Status.RECONNECTING ? R.string.room_reconnecting : R.string.room_connecting);
        micSpinner.setVisibility(hidden ? GONE : VISIBLE);
        mic.setVisibility(hidden ? VISIBLE : INVISIBLE);
        if (status == Status.CONNECTED) {
            live.setAlpha(1.0f);
        } else {
            live.setAlpha(0.5f);
        }
    }

    /**
     * Has no palette check of its own: before render the count text still updates, while ChipRow
     * drops the chips because it has no palette.
     */
    void setParticipants(List<RoomParticipantState.Participant> participants) {
        int n = RoomParticipantState.participantCount(participants);
        count.setText(String.valueOf(n));
        chips.setParticipants(RoomParticipantState.chips(participants));
    }

    /**
     * Stores the flag even before render, so the first render draws the right mic state.
     */
    void setMic(boolean enabled) {
        micOn = enabled;
        applyMicState();
    }

    void setCamera(boolean enabled, boolean canSwitch) {
        cameraOn = enabled;
        cameraCanSwitch = canSwitch;
        applyCameraState();
    }

    /**
     * Highlights the more button with an accent pill and tint; the flag is not stored, so render
     * does not re-apply it.
     */
    void setEffectActive(boolean active) {
        if (colors == null) return;
        more.setBackground(active ? rounded(colors.base.accentSoft, 999) : null);
        tint(more, active ? colors.base.accent : colors.base.fgMuted);
    }

    View overflowAnchor() {
        return more;
    }

    private void applyMicState() {
        if (colors == null) return;
        BootPalette base = colors.base;
        // Pill background is accentSoft when the mic is on and dangerSoft when it is off, and the
        // glyph tint follows the same choice.
        micSlot.setBackground(rounded(micOn ? base.accentSoft : colors.dangerSoft, 999));
        tint(mic, micOn ? base.accent : colors.danger);
    }

    private void applyCameraState() {
        if (colors == null) return;
        BootPalette base = colors.base;
        // With the camera off the background is removed entirely rather than set to a neutral
        // color.
        camera.setBackground(cameraOn ? rounded(base.accentSoft, 999) : null);
        tint(camera, cameraOn ? base.accent : base.fgMuted);
    }

    private void applyLeaveState() {
        if (colors == null) return;
        leave.setBackground(rounded(colors.dangerSoft, 999));
    }

    /**
     * Rounded 12dp rectangle with a 1dp border, used as the panel background and redrawn on each
     * render.
     */
    private GradientDrawable panelBackground(BootPalette base) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(12));
        background.setColor(base.surface);
        background.setStroke(dp(1), base.border);
        return background;
    }

    /**
     * Sets the label from a string resource as content description for accessibility. The layout
     * params are LinearLayout ones of the given square size; callers needing other params replace
     * them.
     */
    private ImageView icon(int drawableId, int labelId, int size) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(drawableId);
        view.setContentDescription(getContext().getString(labelId));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /**
     * A plain setColorFilter color tints the drawable's opaque pixels, replacing its own colors.
     */
    private void tint(ImageView view, int color) {
        view.setColorFilter(color);
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
        params.rightMargin = dp(4);
        return params;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(10) is round(27.5) = 28.
     */
    private int dp(float dp) {
        return Math.round(dp * density);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        return background;
    }

    /**
     * The radius also goes through dp; callers pass 999, far larger than any view here, so the
     * ends come out fully round as a pill.
     */
    private GradientDrawable rounded(int color, float radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(radius));
        background.setColor(color);
        return background;
    }

    private String initials(RoomParticipantState.Participant participant) {
        // The local participant's initials always come from the fixed name "Du", not from their
        // own name.
        String name = participant.local ? "Du" : participant.name;
        return BootSkeletonModel.initialsOf(name);
    }

    private int avatarColor(RoomParticipantState.Participant participant) {
        // hashCode can be negative, hence Math.abs before the modulus; a null id maps to index 0.
        // Example: a hash of -13 gives 13 % 8 = 5, the sixth color.
        int index = Math.abs(participant.id == null ? 0 : participant.id.hashCode()) % AVATAR_COLORS.length;
        return Color.parseColor(AVATAR_COLORS[index]);
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and replaces the alpha byte: 0xFF22AA55 with alpha 0x66 becomes
        // 0x6622AA55.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // Flow layout: places chips left to right and wraps them onto new rows.
    private final class ChipRow extends ViewGroup {
        /**
         * Null until setColors; setParticipants draws nothing while it is null.
         */
        private RoomPalette palette;

        ChipRow(Context context) {
            super(context);
        }

        /**
         * Colors are baked into each chip view, so existing chips are dropped here and must be
         * rebuilt through setParticipants.
         */
        void setColors(RoomPalette palette) {
            this.palette = palette;
            removeAllViews();
        }

        /**
         * Rebuilds every chip view from scratch on each call rather than updating existing ones.
         */
        void setParticipants(List<RoomParticipantState.Chip> chips) {
            removeAllViews();
            if (chips == null || chips.isEmpty() || palette == null) {
                requestLayout();
                return;
            }
            BootPalette base = palette.base;
            for (RoomParticipantState.Chip chip : chips) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(2), 0, dp(10), 0);
                // Speaking chips get an accentSoft pill, an accent ring around the avatar,
                // stronger name text and level bars.
                row.setBackground(rounded(chip.speaking ? base.accentSoft : base.surface2, 999));
                FrameLayout avatarSlot = new FrameLayout(getContext());
                avatarSlot.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
                TextView avatar = new TextView(getContext());
                avatar.setLayoutParams(new FrameLayout.LayoutParams(dp(32), dp(32)));
                avatar.setGravity(Gravity.CENTER);
                avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                avatar.setTextColor(0xFFFFFFFF);
                avatar.setText(initials(chip.participant));
                GradientDrawable avatarBg = circle(avatarColor(chip.participant));
                if (chip.speaking) avatarBg.setStroke(dp(2), base.accent);
                avatar.setBackground(avatarBg);
                avatarSlot.addView(avatar);
                row.addView(avatarSlot);
                TextView name = new TextView(getContext());
                name.setText(RoomParticipantState.displayName(chip.participant));
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                // Long names are cut with an ellipsis at 64dp so a single chip stays compact.
                name.setMaxWidth(dp(64));
                name.setTextColor(chip.speaking ? base.fg : base.fgMuted);
                if (chip.speaking) name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameParams.leftMargin = dp(6);
                name.setLayoutParams(nameParams);
                row.addView(name);
                // Muted wins over speaking: a chip that is both shows the mic-off icon and no
                // bars.
                if (chip.muted) {
                    ImageView micOff = icon(R.drawable.ic_room_mic_off, R.string.room_mic_off, dp(12));
                    micOff.setAlpha(0.7f);
                    tint(micOff, base.fgMuted);
                    LinearLayout.LayoutParams micOffParams = new LinearLayout.LayoutParams(dp(12), dp(12));
                    micOffParams.leftMargin = dp(6);
                    micOff.setLayoutParams(micOffParams);
                    row.addView(micOff);
                } else if (chip.speaking) {
                    LinearLayout bars = new LinearLayout(getContext());
                    bars.setOrientation(HORIZONTAL);
                    bars.setGravity(Gravity.BOTTOM);
                    bars.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16)));
                    for (int height : chip.bars) {
                        View bar = new View(getContext());
                        // Each level maps to a bar 2 + 3h dp tall: level 0 gives 2dp, level 3
                        // gives 11dp. Bars are bottom-aligned in a 16dp-high strip.
                        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dp(3), dp(2 + height * 3));
                        barParams.leftMargin = dp(2);
                        bar.setLayoutParams(barParams);
                        bar.setBackground(rounded(base.success, 999));
                        bars.addView(bar);
                    }
                    row.addView(bars);
                }
                // Every chip is fixed at 36dp tall; width wraps its avatar, name and indicator.
                addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
            }
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Children are measured with AT_MOST the content width, so one chip never exceeds a
            // row. Starting y with both vertical paddings makes y + rowHeight the full height.
            int maxWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
            int x = 0;
            int y = getPaddingTop() + getPaddingBottom();
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                // The first chip on a row never wraps; later ones wrap when they no longer fit
                // with the 4dp gap. With 300px content width, density 1 and 120px chips: second
                // chip 120+4+120 = 244 fits, third 244+4+120 = 368 wraps to a new row.
                if (x > 0 && x + width + dp(4) > maxWidth) {
                    y += rowHeight + dp(4);
                    x = 0;
                    rowHeight = 0;
                }
                if (x > 0) x += dp(4);
                x += width;
                rowHeight = Math.max(rowHeight, height);
            }
            // Width always takes the size from the spec; only the height is resolved from the rows
            // counted above.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats the wrapping rule in absolute coordinates. Here x already includes the gap
            // after the previous chip, so x + width > left + maxWidth is the same test as in
            // onMeasure; the two must stay in step or rows overflow the measured height.
            int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (x > getPaddingLeft() && x + width > getPaddingLeft() + maxWidth) {
                    x = getPaddingLeft();
                    y += rowHeight + dp(4);
                    rowHeight = 0;
                }
                // Chips are top-aligned within their row; a shorter chip does not get centered
                // against a taller neighbour.
                child.layout(x, y, x + width, y + height);
                x += width + dp(4);
                rowHeight = Math.max(rowHeight, height);
            }
        }
    }
}

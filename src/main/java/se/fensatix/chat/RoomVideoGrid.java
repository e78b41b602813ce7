/*
 * Shows one video tile per participant in two weighted rows. render drops holders whose
 * participant id is no longer among the tiles, reuses or creates one holder per remaining tile,
 * refreshes its label, mirroring and camera button, hands its renderer to the session and then
 * rebuilds both rows from scratch. The holders map is the state kept between render calls; release
 * empties it, detaching each tile's video and releasing its renderer.
 */
package se.fensatix.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.livekit.android.renderer.TextureViewRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Videorutnät med deltagarnas rutor i två rader.
 */
final class RoomVideoGrid extends LinearLayout {

    /**
     * Receives taps on the camera switch button of any tile; the grid only forwards the tap.
     */
    interface Listener {
        void onSwitchCamera();
    }

    private final Listener listener;
    private final LinearLayout topRow;
    private final LinearLayout bottomRow;
    /**
     * Holders keyed by participant id; an entry lives from the first render that contains the id
     * until a render without it, or until release.
     */
    private final Map<String, Holder> holders = new HashMap<>();

    RoomVideoGrid(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        topRow = row(context);
        bottomRow = row(context);
        addView(topRow);
        addView(bottomRow);
    }

    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // Each row takes weight 1 of the grid's height, so with the bottom row GONE the top row
        // fills it all.
        row.setLayoutParams(new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return row;
    }

    /**
     * Lägg ut rutor för deltagarna och koppla in deras video.
     */
    void render(
        List<RoomParticipantState.Tile> tiles,
        RoomPalette palette,
        RoomSession session
    ) {
        // Ta bort rutor för deltagare som inte längre finns.
        for (String key : new ArrayList<>(holders.keySet())) {
            // Keys come from a copy since removeHolder edits holders; a key stays only if some
            // tile has the same participant id.
            boolean stillThere = false;
            for (RoomParticipantState.Tile tile : tiles) {
                if (tile.participant.id.equals(key)) { stillThere = true; break; }
            }
            if (!stillThere) removeHolder(key, session);
        }

        List<Holder> ordered = new ArrayList<>();
        for (RoomParticipantState.Tile tile : tiles) {
            Holder holder = holders.get(tile.participant.id);
            if (holder == null) {
                holder = createHolder(tile.participant, palette, session);
                holders.put(tile.participant.id, holder);
            }
            // Label, mirroring and camera button are refreshed on every render, for new and reused
            // holders alike; the switch button shows only on mirrored tiles.
            holder.name.setText(RoomParticipantState.displayName(tile.participant));
            holder.renderer.setMirror(tile.mirror);
            holder.switchCamera.setVisibility(tile.mirror ? VISIBLE : GONE);
            ordered.add(holder);
            // attachVideo is called for every tile on every render, not only when its holder is
            // created.
            session.attachVideo(tile.participant.id, tile.participant.local, holder.renderer);
        }

        // Both rows are emptied first so each container has no parent before it is added again;
        // Android's addView throws for a child that already has one.
        topRow.removeAllViews();
        bottomRow.removeAllViews();
        int count = ordered.size();
        int gap = dp(2);
        if (count == 0) {
            topRow.setVisibility(GONE);
            bottomRow.setVisibility(GONE);
            return;
        }
        topRow.setVisibility(VISIBLE);
        // With one or two tiles the bottom row is hidden, so the top row takes the full height.
        bottomRow.setVisibility(count > 2 ? VISIBLE : GONE);

        // Vid tre eller fler rutor hamnar två i översta raden och resten i den nedre.
        int topCount = count >= 3 ? 2 : count;
        // Example with five tiles: indices 0 and 1 go to the top row and 2, 3 and 4 to the bottom
        // row, each with weight 1; even indices take the gap on the right and odd ones on the
        // left, so tiles 0 and 1 sit two gaps apart.
        for (int i = 0; i < count; i++) {
            Holder holder = ordered.get(i);
            LinearLayout row = i < topCount ? topRow : bottomRow;
            LayoutParams params = new LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            params.leftMargin = (i % 2 == 0) ? 0 : gap;
            params.rightMargin = (i % 2 == 0) ? gap : 0;
            params.topMargin = gap;
            params.bottomMargin = gap;
            row.addView(holder.container, params);
        }
        if (count == 3) {
            // Fyll ut den nedre raden så att den ensamma rutan inte sträcks ut.
            View spacer = new View(getContext());
            bottomRow.addView(spacer, new LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private Holder createHolder(
        RoomParticipantState.Participant participant,
        RoomPalette palette,
        RoomSession session
    ) {
        FrameLayout container = new FrameLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(palette.base.surface2);
        background.setCornerRadius(dp(12));
        container.setBackground(background);
        // Clipping to the outline keeps the video inside the rounded corners of the background.
        container.setClipToOutline(true);

        TextureViewRenderer renderer = new TextureViewRenderer(getContext());
        renderer.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(renderer);
        // The session prepares the renderer as soon as it is created, before any render call
        // attaches video to it.
        session.initRenderer(renderer);

        TextView name = new TextView(getContext());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        name.setTextColor(0xFFFFFFFF);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(6), dp(2), dp(6), dp(2));
        name.setBackground(rounded(0xB3000000));
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.START | Gravity.BOTTOM;
        nameParams.leftMargin = dp(8);
        nameParams.bottomMargin = dp(8);
        container.addView(name, nameParams);

        ImageView switchCamera = new ImageView(getContext());
        switchCamera.setImageResource(R.drawable.ic_room_camera_switch);
        switchCamera.setContentDescription(getContext().getString(R.string.room_switch_camera));
        switchCamera.setPadding(dp(6), dp(6), dp(6), dp(6));
        switchCamera.setBackground(rounded(0x99000000));
        // The listener is called without the participant id.
        switchCamera.setOnClickListener(view -> listener.onSwitchCamera());
        FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(dp(28), dp(28));
        switchParams.gravity = Gravity.END | Gravity.TOP;
        switchParams.topMargin = dp(8);
        switchParams.rightMargin = dp(8);
        container.addView(switchCamera, switchParams);

        renderer.setVisibility(View.VISIBLE);
        return new Holder(container, renderer, name, switchCamera);
    }

    /**
     * The video is detached from the session before the container leaves its row and the renderer
     * is released; an unknown key does nothing.
     */
    private void removeHolder(String key, RoomSession session) {
        Holder holder = holders.remove(key);
        if (holder == null) return;
        session.detachVideo(key);
        if (holder.container.getParent() instanceof ViewGroup) {
            ((ViewGroup) holder.container.getParent()).removeView(holder.container);
        }
        try {
            holder.renderer.release();
        } catch (RuntimeException ignored) {
            // Ett fel vid frigörandet får inte stoppa borttagningen.
        }
    }

    /** Släpp alla rutor och deras video. */
    void release(RoomSession session) {
        for (String key : new ArrayList<>(holders.keySet())) {
            removeHolder(key, session);
        }
        holders.clear();
    }

    private static final class Holder {
        final FrameLayout container;
        final TextureViewRenderer renderer;
        final TextView name;
        final ImageView switchCamera;

        Holder(FrameLayout container, TextureViewRenderer renderer, TextView name, ImageView switchCamera) {
            this.container = container;
            this.renderer = renderer;
            this.name = name;
            this.switchCamera = switchCamera;
        }
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(8));
        return background;
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding; at density 2.75, dp(2) is 5.5
     * and rounds to 6.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

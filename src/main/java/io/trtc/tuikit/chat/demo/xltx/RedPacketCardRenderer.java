/*
 * Renders custom chat messages of type "xltx_red_packet" as a card without a standard bubble;
 * configure registers it with a lambda that always returns "[红包]". bindView reads the payload
 * through GroupInviteRenderer.snapshot, shows a cleaned greeting and points the card's tail to the
 * sender's side. On tap it checks the packet id before calling the open callback. createCard and
 * bindPresentation are static, so other code can draw the same card.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo;
import io.trtc.tuikit.chat.app.R;
import io.trtc.tuikit.chat.uikit.components.common.RtlUtils;
import io.trtc.tuikit.chat.uikit.components.messagelist.adapter.MessageStatusLayoutPolicy;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.BubbleStyle;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderConfig;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext;
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.MessageListExtensionsKt;

import org.json.JSONObject;

final class RedPacketCardRenderer implements MessageContentRenderer {
    /**
     * Receives a validated packet id, the sender's user ID and the sender's display name.
     */
    interface OpenPacket { void open(String packetId, String senderId, String senderName); }
    private final OpenPacket openPacket;
    /**
     * Run instead of openPacket when a tapped card has no valid packet id or no sender.
     */
    private final Runnable invalidPacket;
    private RedPacketCardRenderer(OpenPacket open, Runnable invalid) {
        openPacket = open; invalidPacket = invalid;
    }
    /**
     * Each call registers a new renderer instance built from the given callbacks.
     */
    static void configure(ChatMessageListConfig config, OpenPacket open, Runnable invalid) {
        config.setCustomMessageRenderer(
                "xltx_red_packet",
                new RedPacketCardRenderer(open, invalid),
                0,
                context -> "[红包]");
    }
    @Override
    public MessageRenderConfig getRenderConfig() {
        return new MessageRenderConfig(true, false, BubbleStyle.NONE);
    }
    static View createCard(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.xltx_red_packet_card, parent, false);
        View card = view.findViewById(R.id.packet_card_body);
        // Clipping to the outline keeps the unmasked ripple foreground inside the card body's
        // shape.
        card.setClipToOutline(true);
        card.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x283B190A), null, null));
        return view;
    }
    @Override
    public View createView(Context context, ViewGroup parent) {
        return createCard(context, parent);
    }
    /**
     * A null or blank greeting uses the default string. Text is cut to 64 code points, so
     * surrogate pairs stay whole; 70 emoji become 64 (128 chars). Line breaks left after trim
     * become spaces.
     */
    static void bindPresentation(View view, String greeting, boolean left) {
        String source = greeting == null ? "" : greeting.trim();
        if (source.isEmpty()) {
            source = view.getContext().getString(R.string.xltx_packet_greeting_default);
        }
        if (source.codePointCount(0, source.length()) > 64) {
            source = source.substring(0, source.offsetByCodePoints(0, 64));
        }
        source = source.replace('\n', ' ').replace('\r', ' ');
        ((TextView) view.findViewById(R.id.packet_card_greeting)).setText(source);
        view.setContentDescription(view.getResources().getString(
                R.string.xltx_packet_open_description, source));

        View tail = view.findViewById(R.id.packet_card_tail);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) tail.getLayoutParams();
        int gravity = Gravity.TOP | (left ? Gravity.LEFT : Gravity.RIGHT);
        // Layout params are reassigned only when the gravity actually changes, which avoids a
        // needless layout pass on rebind.
        if (params.gravity != gravity) {
            params.gravity = gravity;
            tail.setLayoutParams(params);
        }
    }
    @Override
    public void bindView(View view, MessageRenderContext renderContext) {
        MessageInfo message = renderContext.getMessage();
        JSONObject payload = GroupInviteRenderer.snapshot(message);
        Object value = payload.opt("greeting");
        // A missing or non-string greeting becomes null, so bindPresentation shows the default
        // text.
        String greeting = value instanceof String ? (String) value : null;
        // Which side is "left" depends on the list's alignment setting, on whether the message is
        // the user's own, and on an RTL locale.
        boolean leftAligned = MessageStatusLayoutPolicy.INSTANCE.isLeftAligned(renderContext.getConfig().getAlignment(), message.isSentBySelf(), RtlUtils.INSTANCE.isLocaleRtl(view.getContext()));
        bindPresentation(view, greeting, leftAligned);
        // In multi-select mode the card gets no click listener and is neither clickable nor
        // focusable.
        boolean batch = renderContext.isMultiSelectMode();
        view.setFocusable(!batch);
        view.setOnClickListener(batch ? null : v -> {
            String packetId = payload.optString("packetId");
            // The id must be exactly 32 lowercase hex chars; a missing id ("" from optString) or
            // uppercase hex fails, as does a message with no sender.
            if (!packetId.matches("[0-9a-f]{32}") || message.getFrom() == null) {
                invalidPacket.run(); return;
            }
            openPacket.open(packetId, message.getFrom().getUserID(),
                    MessageListExtensionsKt.getSenderDisplayName(message));
        });
        view.setClickable(!batch);
    }
    @Override
    public void onViewRecycled(View view) {
        // Clears the click state so a recycled view keeps no listener that holds the old message.
        view.setOnClickListener(null);
        view.setClickable(false);
        view.setFocusable(false);
    }
}

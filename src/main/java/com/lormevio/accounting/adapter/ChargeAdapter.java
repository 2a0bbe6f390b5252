/*
 * Drives the home timeline from a list of ChargeGroup rows, plus swipe-to-delete and paging.
 * setGroups either appends a next page or replaces everything; after prepareAdd it hides the one
 * new charge so that ChargeItemAnimator can reveal it when a payload change for that row arrives,
 * and the payload bind gives the animator the highlight foreground it fades. Swipes are caught by
 * SwipeListener on the list, which moves a row's content view and hands the outcome to
 * setOpenedPosition. Binding the last rows triggers a deferred page request guarded by
 * loadingMore, which the caller clears again through setLoadingMore.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RecordResultEvent;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.ChargeCallbacks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rx.functions.Action1;

/**
 * The home tab's charge list, a timeline: row 0 is the line's start under the add button, then one
 * row per ChargeGroup (adapter position = group index + 1: day headers and charges, income on the
 * left, spending on the right), then a footer that shows while more pages may follow. A charge row
 * swiped to the left shows 删除; one row is open at a time. Tapping a charge posts a
 * RecordResultEvent; reaching the last rows asks the listener for the next page.
 */
public class ChargeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_DAY = ChargeGroup.TYPE_DAY;
    private static final int VIEW_CHARGE = ChargeGroup.TYPE_CHARGE;
    private static final int VIEW_TOP = 2;
    private static final int VIEW_FOOTER = 3;

    private final Context context;
    private final RecyclerView recyclerView;
    /**
     * Group index i shows at adapter position i + 1, because position 0 is the top row.
     */
    private final List<ChargeGroup> groups = new ArrayList<>();
    /** The charge added since prepareAdd, kept blank until its "add" animation plays. */
    private final Set<String> hiddenIds = new HashSet<>();
    /**
     * How far an open row's content slides left to uncover the delete button.
     */
    private final int deleteWidth;
    private ChargeCallbacks.OnChargeListener listener;
    /**
     * Adapter position of the one open row, or -1; binds use it to restore the offset on recycled
     * holders.
     */
    private int openedPosition = -1;
    /**
     * Adapter position drawn with the highlight foreground; -1 for none. Cleared once a payload
     * bind consumes it.
     */
    private int highlightPosition = -1;
    /**
     * Set before a page request is posted, so that binding several last rows asks only once.
     */
    private boolean loadingMore;
    /**
     * Drives the footer text and allows page requests.
     */
    private boolean hasMore;
    /**
     * Consumed by the next replacing setGroups, which then looks for the added charge.
     */
    private boolean addPending;

    public ChargeAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        deleteWidth = context.getResources().getDimensionPixelSize(R.dimen.charge_delete_width);
        // Stable ids let a refreshed list animate its inserted, moved and removed rows.
        setHasStableIds(true);
        recyclerView.addOnItemTouchListener(new SwipeListener());
    }

    public void setOnChargeListener(ChargeCallbacks.OnChargeListener listener) {
        this.listener = listener;
    }

    public List<ChargeGroup> getGroups() {
        return groups;
    }

    /**
     * Shows the groups: append adds a next page below the rows, otherwise they replace the rows
     * (null clears them). animate false skips the item animations of this change.
     */
    public void setGroups(List<ChargeGroup> list, boolean append, boolean animate) {
        // Removing the animator makes this change's layout skip item animations.
        if (!animate && recyclerView.getItemAnimator() != null) {
            final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            recyclerView.setItemAnimator(null);
            // Runs after the layout of this change.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Restores the saved animator only if no other one was set meanwhile. Two
                    // quick calls both without animation work too: the second finds no animator to
                    // save, and the first call's post brings it back.
                    if (recyclerView.getItemAnimator() == null) {
                        recyclerView.setItemAnimator(animator);
                    }
                }
            });
        }
        // An append onto empty rows, or with a null list, takes the replace path below instead.
        if (append && list != null && !groups.isEmpty()) {
            // Load-more and a pending charge may both load the page after the same last day: a
            // page that does not start before the last loaded day is already shown.
            if (ChargeGroup.dayKey(list.get(0).date) >= ChargeGroup.dayKey(getLastDate())) {
                return;
            }
            // Adapter position of the first new group: with 10 groups the footer sat at 11, and
            // the new rows are inserted from 11, pushing the footer down.
            int start = groups.size() + 1;
            groups.addAll(list);
            notifyItemRangeInserted(start, list.size());
            return;
        }
        // Charge ids from before the refresh, so that after prepareAdd the added charge can be
        // told apart.
        Set<String> oldIds = new HashSet<>();
        for (ChargeGroup group : groups) {
            if (group.type == ChargeGroup.TYPE_CHARGE) {
                oldIds.add(group.chargeItem.getId());
            }
        }
        groups.clear();
        if (list != null) {
            groups.addAll(list);
        }
        // Positions change in a replace, so the open row and highlight are dropped rather than
        // left on other rows.
        openedPosition = -1;
        highlightPosition = -1;
        hiddenIds.clear();
        // prepareAdd counts for one refresh only, whether or not a new charge is found.
        if (addPending) {
            addPending = false;
            // Only a single new charge is the added one; anything else shows at once.
            Set<String> newIds = new HashSet<>();
            for (ChargeGroup group : groups) {
                if (group.type == ChargeGroup.TYPE_CHARGE && !oldIds.contains(group.chargeItem.getId())) {
                    newIds.add(group.chargeItem.getId());
                }
            }
            // With zero new ids or several (say a refresh that also brought synced charges),
            // nothing stays hidden.
            if (newIds.size() == 1) {
                hiddenIds.addAll(newIds);
            }
        }
        // A whole refresh; the stable ids below let the animator still match rows across it.
        notifyDataSetChanged();
    }

    /** The next refresh brings an added charge: its row stays blank until its "add" animation. */
    public void prepareAdd() {
        addPending = true;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setHasMore(boolean hasMore) {
        // Only a real change redraws the footer, whose text depends on this flag.
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            // With no groups there is no footer row to redraw.
            if (!groups.isEmpty()) {
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    /** The day of the last loaded charge; the next page starts before it. Null when empty. */
    public Date getLastDate() {
        // Walks back from the end, skipping day headers, to the last charge row.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (groups.get(i).type == ChargeGroup.TYPE_CHARGE) {
                return groups.get(i).chargeItem.getDate();
            }
        }
        return null;
    }

    /** The group index of the charge with that id, or -1. */
    public int indexOf(UserCharge charge) {
        // Returns a group index; add 1 for the adapter position.
        if (charge == null) {
            return -1;
        }
        for (int i = 0; i < groups.size(); i++) {
            ChargeGroup group = groups.get(i);
            // Matches the charge's chargeId against each charge row's item id.
            if (group.type == ChargeGroup.TYPE_CHARGE && group.chargeItem.getId().equals(charge.getChargeId())) {
                return i;
            }
        }
        return -1;
    }

    /** Marks the row at that adapter position to be shown highlighted. */
    public void setHighlightPosition(int position) {
        highlightPosition = position;
    }

    public int getOpenedCount() {
        // At most one row is ever open, so this is 0 or 1.
        return openedPosition >= 0 ? 1 : 0;
    }

    /** Opens the charge row at that adapter position (its 删除 shows) and closes any other; -1 closes all. */
    public void setOpenedPosition(int position) {
        // Only rows on screen animate here; rows bound later take the offset from openedPosition
        // in bindCharge.
        openedPosition = position;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof ChargeHolder) {
                View content = ((ChargeHolder) holder).content;
                // The open row goes to -deleteWidth and all other charge rows to 0, so opening one
                // shuts the rest.
                float target = position != -1 && holder.getAdapterPosition() == position ? -deleteWidth : 0;
                // Skipping rows already in place avoids restarting animations on them.
                if (content.getTranslationX() != target) {
                    content.animate().translationX(target).setDuration(200).start();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Empty groups show nothing at all, without top or footer. Otherwise, with 3 groups there
        // are 5 rows: the top at 0, groups at 1 to 3 and the footer at 4.
        return groups.isEmpty() ? 0 : groups.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Top and footer are fixed by position; rows between take the group's own type.
        if (position == 0) {
            return VIEW_TOP;
        }
        if (position == getItemCount() - 1) {
            return VIEW_FOOTER;
        }
        return groups.get(position - 1).type;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids keep each row's identity across setGroups refreshes so that inserted, moved
        // and removed rows animate.
        switch (getItemViewType(position)) {
            case VIEW_TOP:
                return -1;
            case VIEW_FOOTER:
                return -2;
            case VIEW_DAY:
                // Day headers take the day key moved up by 2^40.
                return (1L << 40) + ChargeGroup.dayKey(groups.get(position - 1).date);
            default:
                // The mask keeps charge ids in 0 to 4294967295, so they never equal the top (-1)
                // or footer (-2) ids; a hash of -1 becomes 4294967295.
                return groups.get(position - 1).chargeItem.getId().hashCode() & 0xffffffffL;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TOP:
                // The top row has no fields to bind, hence the bare anonymous holder.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.list_home_top, parent, false)) {
                };
            case VIEW_FOOTER:
                return new TextHolder(inflater.inflate(R.layout.list_home_footer, parent, false));
            case VIEW_DAY:
                return new DayHolder(inflater.inflate(R.layout.list_home_day, parent, false));
            default:
                return new ChargeHolder(inflater.inflate(R.layout.list_home_charge, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A payload bind only prepares the row for ChargeItemAnimator; the full bind below is
        // skipped, so the hidden alpha and the translation are not reset by it.
        if (holder instanceof ChargeHolder && (payloads.contains(ChargeItemAnimator.PAYLOAD_ADD)
                || payloads.contains(ChargeItemAnimator.PAYLOAD_MODIFY))) {
            // The row is shown and highlighted; ChargeItemAnimator plays the change.
            ChargeHolder chargeHolder = (ChargeHolder) holder;
            // The row is no longer hidden, so later full binds draw it normally.
            hiddenIds.remove(groups.get(position - 1).chargeItem.getId());
            // The content was at alpha 0 while hidden; the animator fades the whole item view in
            // from here.
            chargeHolder.content.setAlpha(1);
            ((FrameLayout) holder.itemView).setForeground(new ColorDrawable(highlightColor()));
            // The highlight applies once; later full binds of this position draw no foreground.
            if (position == highlightPosition) {
                highlightPosition = -1;
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Runs for every row type, so the last group or the footer can trigger the next page.
        requestMoreIfNeeded(position);
        if (holder instanceof ChargeHolder) {
            // Only group rows reach this point, so position - 1 is a valid group index.
            bindCharge((ChargeHolder) holder, groups.get(position - 1).chargeItem, position);
        } else if (holder instanceof DayHolder) {
            bindDay((DayHolder) holder, groups.get(position - 1));
        } else if (holder instanceof TextHolder) {
            ((TextHolder) holder).text.setText(hasMore ? "加载中..." : "");
        }
    }

    private void bindCharge(ChargeHolder holder, ChargeItemData item, int position) {
        BillType billType = item.getBillType();
        String name = billType == null || billType.getName() == null ? "" : billType.getName();
        String text = name + " " + AppUtils.formatMoney(item.getMoney(), false, false);
        String memo = item.getMemo() == null ? "" : item.getMemo();
        boolean income = item.isIncome();
        // Income fills the left side and spending the right; the other side is cleared because
        // holders are recycled between both kinds.
        holder.leftText.setText(income ? text : "");
        holder.leftMemo.setText(income ? memo : "");
        holder.rightText.setText(income ? "" : text);
        holder.rightMemo.setText(income ? "" : memo);
        // Each memo line shows only on the charge's own side and only when there is memo text.
        holder.leftMemo.setVisibility(income && !TextUtils.isEmpty(memo) ? View.VISIBLE : View.GONE);
        holder.rightMemo.setVisibility(!income && !TextUtils.isEmpty(memo) ? View.VISIBLE : View.GONE);
        JZImageView.ImageStateBuilder state = new JZImageView.ImageStateBuilder();
        if (billType != null) {
            state.setIcon(billType.getIcon()).color(billType.getColor());
        }
        holder.icon.setImageState(state);
        // Stops any open or close animation first, or it would overwrite the offset set next.
        holder.content.animate().cancel();
        holder.content.setTranslationX(position == openedPosition ? -deleteWidth : 0);
        // The added charge's row stays blank until its payload bind.
        holder.content.setAlpha(hiddenIds.contains(item.getId()) ? 0 : 1);
        ((FrameLayout) holder.itemView).setForeground(position == highlightPosition ? new ColorDrawable(highlightColor()) : null);
    }

    private void bindDay(DayHolder holder, ChargeGroup group) {
        // The current year is read before setTime replaces it with the group's date.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTime(group.date);
        // Days in the current year drop the year from the label.
        String pattern = c.get(Calendar.YEAR) == year ? "MM月dd日" : "yyyy年MM月dd日";
        holder.date.setText(new SimpleDateFormat(pattern, Locale.CHINA).format(group.date));
        StringBuilder totals = new StringBuilder();
        // A zero total is left out; if both are zero the line is empty.
        if (group.income != 0) {
            totals.append("收入 ").append(AppUtils.formatMoney(group.income, false, false));
        }
        // With both totals, two spaces separate them; with spending only, there is no leading gap.
        if (group.spending != 0) {
            totals.append(totals.length() > 0 ? "  " : "").append("支出 ").append(AppUtils.formatMoney(group.spending, false, false));
        }
        holder.total.setText(totals);
    }

    /** Asks the listener for the next page once the last rows show and more may follow. */
    private void requestMoreIfNeeded(int position) {
        // Fires for the last two positions: with 5 rows, positions 3 and 4.
        if (position >= getItemCount() - 2 && hasMore && !loadingMore && listener != null) {
            // Set at once, not in the post, so that the other binds of this layout pass do not
            // post again.
            loadingMore = true;
            // Posting moves the listener call out of the bind, after the current layout.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // If the list was detached meanwhile, the flag is cleared so a later bind can
                    // ask again.
                    if (ViewCompat.isAttachedToWindow(recyclerView)) {
                        listener.onBackPressed();
                    } else {
                        loadingMore = false;
                    }
                }
            });
        }
    }

    private int highlightColor() {
        return Color.argb(0x40, 0xfd, 0x8b, 0x7b);
    }

    private void deleteCharge(final UserCharge charge) {
        // The row shuts before the delete starts, whatever its result.
        setOpenedPosition(-1);
        // The delete runs on a worker thread; this method leaves groups untouched, so the row
        // stays until the list is set again.
        DataManager.getInstance().getChargeService().deleteChargeRecord(context, charge)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // Listeners learn of the delete, and a delayed sync is scheduled.
                        JZApp.getEBus().post(new AccountDeletedEvent(charge, 0));
                        JZApp.doDelaySync();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure only a toast shows; the row stays closed and in place.
                        Toast.makeText(JZApp.getAppContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View itemView) {
            super(itemView);
            text = ViewFinder.find(itemView, R.id.footer_text);
        }
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView total;

        DayHolder(View itemView) {
            super(itemView);
            date = ViewFinder.find(itemView, R.id.day_date);
            total = ViewFinder.find(itemView, R.id.day_total);
        }
    }

    /**
     * Not static, because the click handlers read the adapter's openedPosition and groups.
     */
    class ChargeHolder extends RecyclerView.ViewHolder {
        final View content;
        final JZImageView icon;
        final TextView leftText;
        final TextView leftMemo;
        final TextView rightText;
        final TextView rightMemo;

        ChargeHolder(View itemView) {
            super(itemView);
            content = ViewFinder.find(itemView, R.id.charge_content);
            icon = ViewFinder.find(itemView, R.id.charge_icon);
            leftText = ViewFinder.find(itemView, R.id.charge_left_text);
            leftMemo = ViewFinder.find(itemView, R.id.charge_left_memo);
            rightText = ViewFinder.find(itemView, R.id.charge_right_text);
            rightMemo = ViewFinder.find(itemView, R.id.charge_right_memo);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so the row's current position is used rather than the one
                    // it was bound at.
                    int position = getAdapterPosition();
                    // A tap on an open row closes it instead of opening the charge.
                    if (openedPosition != -1) {
                        setOpenedPosition(-1);
                    } else if (position > 0 && position <= groups.size()) {
                        JZApp.getEBus().post(new RecordResultEvent(groups.get(position - 1).chargeItem));
                    }
                }
            });
            itemView.findViewById(R.id.charge_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Rejects the no-position value and positions outside the group rows before
                    // indexing groups.
                    if (position > 0 && position <= groups.size()) {
                        deleteCharge(groups.get(position - 1).chargeItem.getCharge());
                    }
                }
            });
        }
    }

    /**
     * Swipes a charge row open or shut with a horizontal drag. A touch outside the open row only
     * closes it.
     */
    private class SwipeListener implements RecyclerView.OnItemTouchListener {
        /**
         * Movement below this distance counts as a tap, not a swipe.
         */
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float downX, downY;
        private ChargeHolder target;
        private boolean swiping;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                // Each gesture starts without a swipe, and the target is the charge row under the
                // finger, if any.
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    swiping = false;
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    RecyclerView.ViewHolder holder = child == null ? null : rv.getChildViewHolder(child);
                    target = holder instanceof ChargeHolder ? (ChargeHolder) holder : null;
                    // A touch anywhere other than the open row only shuts it.
                    if (openedPosition != -1 && (target == null || target.getAdapterPosition() != openedPosition)) {
                        setOpenedPosition(-1);
                        target = null;
                        // Intercepting hands the rest of the gesture to onTouchEvent, which
                        // ignores it because swiping is false, so neither a tap nor a swipe
                        // reaches another row.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    // A swipe starts only on a charge row, once the horizontal move passes the
                    // slop and exceeds the vertical one; otherwise the list scrolls as usual.
                    if (target != null && !swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        swiping = true;
                        // Keeps parent views from taking the gesture once the swipe has begun.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                default:
                    break;
            }
            // Intercepts only once a swipe started, so taps still reach the row's click listeners.
            return swiping;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Events of an intercepted gesture that shut another row come here too and are
            // ignored.
            if (!swiping || target == null) {
                return;
            }
            // Dragging the open row starts from its open offset, so a drag to the right can shut
            // it.
            float start = target.getAdapterPosition() == openedPosition ? -deleteWidth : 0;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The offset is clamped to between -deleteWidth and 0. With deleteWidth 200,
                    // an open row dragged right by 80 sits at -120.
                    target.content.setTranslationX(Math.max(-deleteWidth, Math.min(0, start + e.getX() - downX)));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing at -120 with deleteWidth 200 opens the row, since -120 < -100; a
                    // closed row released at -90 shuts.
                    swiping = false;
                    // Dragged past half of 删除's width it opens, else it shuts.
                    setOpenedPosition(target.content.getTranslationX() < -deleteWidth / 2f ? target.getAdapterPosition() : -1);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}

/*
 * Keeps the books grid's tile list and drives switching the current book. Callers fill the grid
 * with setBooks, then keep it in step through addBooks, updateBooks and removeBooks. A tap goes
 * from the listener set in onBindViewHolder to onItemClick, which picks the add tile, a selection
 * toggle or selectBooksAt by position and mode. selectBooksAt updates the in-memory user, saves
 * the choice on a worker thread and then posts an event. The current-book mark follows
 * currentBooksId, which setBooks reloads from the current user each time.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BooksEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * The books drawer's grid: one tile per book, the current one marked, then an "add" tile.
 * Mode 0: tapping a book makes it current (BooksEvent 2), tapping "add" asks for a new book
 * (BooksEvent 3). Mode 1 (edit): tapping a book toggles its selection (BooksEvent 4).
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.Holder> {
    /**
     * Used only for its context, to resolve the add tile's colour.
     */
    private final RecyclerView recyclerView;
    /**
     * Order here is tile order; the add tile always sits at position books.size(), after the last
     * book.
     */
    private final List<BooksType> books = new ArrayList<>();
    /**
     * Membership is tested with contains and remove, so it relies on BooksType.equals.
     */
    private final List<BooksType> selectedBooks = new ArrayList<>();
    /**
     * Compared by id against each tile in onBindViewHolder to show the current mark; null marks no
     * tile.
     */
    private String currentBooksId;
    private int mode;

    public BooksAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** Shows the books (added after the shown ones when append); the user's current book is marked. */
    public void setBooks(List<BooksType> list, boolean append) {
        // Only a full replace drops the selection; an append keeps selections made on the books
        // already shown.
        if (!append) {
            books.clear();
            selectedBooks.clear();
        }
        books.addAll(list);
        // Read again on every call, so a current book changed elsewhere shows after the next
        // setBooks.
        BooksType current = JZApp.getCurrentUser().getBooksType();
        currentBooksId = current == null ? null : current.getBooksId();
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    /** 0 normal, 1 edit; leaving edit mode clears the selection. */
    public void setMode(int mode) {
        this.mode = mode;
        // A full refresh follows in both modes, because every tile's check mark depends on the
        // mode.
        if (mode == 0) {
            selectedBooks.clear();
        }
        notifyDataSetChanged();
    }

    /** The books selected in edit mode; callers may change this list. */
    public List<BooksType> getSelectedBooks() {
        return selectedBooks;
    }

    /** Removes the book from the grid; true when it was the current book. */
    public boolean removeBooks(BooksType book) {
        int index = indexOf(book.getBooksId());
        if (index < 0) {
            return false;
        }
        // the selection is left alone: callers iterate it while removing
        BooksType removed = books.remove(index);
        notifyDataSetChanged();
        // currentBooksId is left as it was, so the caller must choose another current book when
        // this returns true.
        return removed.getBooksId().equals(currentBooksId);
    }

    /** Makes the book with that id current, as a tap would; false when it is not in the grid. */
    public boolean selectBooks(String booksId) {
        int index = indexOf(booksId);
        if (index < 0) {
            return false;
        }
        selectBooksAt(index);
        return true;
    }

    /** Makes the book at that position current, as a tap would. */
    public void selectBooksAt(int position) {
        // The mark moves and the grid redraws before the save, so the tap shows at once whatever
        // the save's result.
        final BooksType book = books.get(position);
        currentBooksId = book.getBooksId();
        notifyDataSetChanged();
        // The in-memory user is updated before the save runs, so later reads of the current user
        // see the new book straight away.
        User user = JZApp.getCurrentUser();
        user.setBooksType(book);
        // The save runs on a worker thread; its Integer result is not looked at.
        DataManager.getInstance().getBooksTypeService().setCurrentBooks(JZApp.getAppContext(), user, book)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // Listeners are told after the save finishes.
                        JZApp.getEBus().post(new BooksEvent(2));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed save posts the same event as a successful one, so listeners
                        // refresh either way.
                        JZApp.getEBus().post(new BooksEvent(2));
                    }
                });
    }

    /** Shows a new book before the "add" tile. */
    public void addBooks(BooksType book) {
        // Appending to books shifts the add tile one place right, so the new tile lands just
        // before it.
        books.add(book);
        notifyDataSetChanged();
    }

    /** Shows the changed name and colour of a book. */
    public void updateBooks(BooksType book) {
        // A book not in the grid is ignored, and only its tile is redrawn.
        int index = indexOf(book.getBooksId());
        if (index >= 0) {
            books.set(index, book);
            notifyItemChanged(index);
        }
    }

    /** Redraws the tiles with the skin in use. */
    public void notifySkinChanged() {
        notifyDataSetChanged();
    }

    /**
     * Linear scan by id; -1 when absent, which callers test before indexing.
     */
    private int indexOf(String booksId) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBooksId().equals(booksId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // One more than the books for the add tile; an empty list still shows that single tile.
        return books.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_books_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The add tile; its current and check views are hidden because holders are recycled from
        // book tiles.
        if (position == books.size()) {
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().setIcon("ic_books_add")
                    .setColor(ContextCompat.getColor(recyclerView.getContext(), R.color.main_books_edit_disabled)));
            holder.name.setText("添加账本");
            holder.current.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
        } else {
            BooksType book = books.get(position);
            // A book without an icon falls back to the default book icon.
            holder.icon.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(book.getIcon() == null ? "ic_book" : book.getIcon()).color(book.getColor()));
            holder.name.setText(book.getName());
            holder.current.setVisibility(book.getBooksId().equals(currentBooksId) ? View.VISIBLE : View.GONE);
            // The check shows only in edit mode, so a selection kept across modes never draws
            // outside mode 1.
            holder.check.setVisibility(mode == 1 && selectedBooks.contains(book) ? View.VISIBLE : View.GONE);
        }
        // A listener is set on every bind; the position is read when the tap happens, so it
        // follows rows that moved since the bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(holder.getAdapterPosition());
            }
        });
    }

    private void onItemClick(int position) {
        // getAdapterPosition gives a negative value while the row has no position, such as during
        // removal; such taps are dropped.
        if (position < 0) {
            return;
        }
        if (position == books.size()) {
            JZApp.getEBus().post(new BooksEvent(3, null, null));
        } else if (mode == 1) {
            BooksType book = books.get(position);
            // remove returns false when the book was not selected, so one tap toggles it: selected
            // books leave, others join.
            if (!selectedBooks.remove(book)) {
                selectedBooks.add(book);
            }
            notifyItemChanged(position);
            JZApp.getEBus().post(new BooksEvent(4));
        } else {
            selectBooksAt(position);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final JZImageView icon;
        final View current;
        final View check;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            icon = ViewFinder.find(itemView, R.id.books_icon);
            current = ViewFinder.find(itemView, R.id.books_current);
            check = ViewFinder.find(itemView, R.id.books_check);
            name = ViewFinder.find(itemView, R.id.books_name);
        }
    }
}

/*
 * Adds a book or edits one; the mode depends only on whether the intent carries a book under
 * PARAM_BOOK_TYPE. onCreate fills the form: a new book starts with the ic_book icon and the
 * optional name passed in, while an edited book is marked with operation type 1 and has its name
 * and colour restored. Tapping a colour swatch updates the adapter's selection and redraws the
 * preview. save checks the name, writes the name and the selected colour onto the same books
 * object, and saves it through the books service off the main thread. Only on success does it
 * schedule a delayed sync, return the book as the result and finish.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorGridAdapter;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;

import rx.Subscriber;

/**
 * Adds a book or edits one: a name (required) and a colour. Saving returns RESULT_OK with the
 * saved book under "PARAM_BOOK_TYPE" (operation type 0 when new, 1 when edited).
 */
public class AddBookTypeActivity extends BaseActivity {
    /**
     * Used both in the edit intent and as the key of the returned result.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final String EXTRA_ADD_PARAM = "PARAM_ADD";

    private BooksType books;
    private EditText nameView;
    private JZImageView preview;
    private ColorGridAdapter colorAdapter;

    /** A new book; addParam, when given, is the name it starts with. */
    public static Intent getAddIntent(Context context, String addParam) {
        // addParam may be null, which leaves the name field empty.
        return new Intent(context, AddBookTypeActivity.class).putExtra(EXTRA_ADD_PARAM, addParam);
    }

    public static Intent getEditIntent(Context context, BooksType books) {
        return new Intent(context, AddBookTypeActivity.class).putExtra(EXTRA_BOOK_TYPE, books);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        books = getIntent().getParcelableExtra(EXTRA_BOOK_TYPE);
        // Decided once here; the branch below then replaces a missing book with a fresh one, so
        // books is never null after onCreate.
        boolean isNew = books == null;
        setTitle(isNew ? "添加账本" : "编辑账本");
        nameView = (EditText) findViewById(R.id.books_name);
        preview = (JZImageView) findViewById(R.id.books_preview);

        GridView colors = (GridView) findViewById(R.id.books_colors);
        colorAdapter = new ColorGridAdapter(this, R.array.card_colors);
        colors.setAdapter(colorAdapter);
        colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedPosition(position);
                updatePreview();
            }
        });

        if (isNew) {
            books = new BooksType();
            books.setIcon("ic_book");
            nameView.setText(getIntent().getStringExtra(EXTRA_ADD_PARAM));
        } else {
            // an edited book is saved as changed, even one added since the last sync
            books.setOperationType(1);
            nameView.setText(books.getName());
            if (!TextUtils.isEmpty(books.getColor())) {
                // The stored "#rrggbb" text is parsed back to an int so the grid can mark that
                // colour; an empty colour leaves the adapter's default selection.
                colorAdapter.setSelectedColor(Color.parseColor(books.getColor()));
            }
        }
        // Puts the cursor after any name filled in above.
        nameView.setSelection(nameView.length());
        // Drawn once here so the preview shows the starting colour before any swatch is tapped.
        updatePreview();

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void updatePreview() {
        // Falls back to ic_book whenever the book has no icon, so the preview always has an image.
        preview.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(TextUtils.isEmpty(books.getIcon()) ? "ic_book" : books.getIcon())
                .setColor(colorAdapter.getSelectedColor()));
    }

    private void save() {
        // Trimmed, so a name made only of spaces is rejected like an empty one.
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入账本名称");
            return;
        }
        books.setName(name);
        // Masking with 0xFFFFFF drops the alpha byte and %06x pads to six lowercase digits. For
        // example, 0xFF00A0FF becomes "#00a0ff", and 0xFF0000FF becomes "#0000ff" rather than
        // "#ff".
        books.setColor(String.format("#%06x", colorAdapter.getSelectedColor() & 0xFFFFFF));
        // Held through addSubscription so the request is tied to the activity; workerThreadChange
        // moves the save off the main thread.
        addSubscription(DataManager.getInstance().getBooksTypeService()
                .saveBooksType(this, JZApp.getCurrentUser(), books)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the activity stays open with the form intact, so the user can
                        // try again.
                        log.error("save books failed", e);
                        showToast("保存账本失败！");
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // The sync is scheduled only after a successful save.
                        JZApp.doDelaySync();
                        // Returns the same object that was saved, now carrying the new name and
                        // colour.
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BOOK_TYPE, books));
                        finish();
                    }
                }));
    }
}

package com.rilixtech.shelfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid of books, three to a row. Each item shows the cover (loaded from its URL with Picasso), the
 * title and, by status, a "Get" button (0), the percentage and a "Cancel" button (2), a spinner (3)
 * or nothing more (1); a red dot marks a new version. Taps go to the {@link BookListener}.
 */
public class ShelfView extends GridView {

  /** Receives the taps on the shelf's items, with the item's position and book. */
  public interface BookListener {
    void onBookClicked(int position, ShelfBook book);

    void onBookLongClicked(int position, ShelfBook book);

    void onCancelClicked(int position, ShelfBook book);

    void onTitleClicked(int position, ShelfBook book);

    void onDownloadClicked(int position, ShelfBook book);
  }

  private final List<ShelfBook> books = new ArrayList<>();
  private final BookAdapter adapter = new BookAdapter();
  private BookListener listener;

  public ShelfView(Context context) {
    super(context);
    init();
  }

  public ShelfView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ShelfView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // The class comment's three books to a row comes from this setting, not from the layout.
    setNumColumns(3);
    setAdapter(adapter);
  }

  public void setBookListener(BookListener listener) {
    this.listener = listener;
  }

  /** Shows these books in place of the current ones; null shows none. */
  public void loadBooks(List<ShelfBook> newBooks) {
    books.clear();
    if (newBooks != null) {
      books.addAll(newBooks);
    }
    adapter.notifyDataSetChanged();
  }

  /** The shelf's own list: edit it in place, then call {@link #notifyAdapter()}. */
  public List<ShelfBook> getBooks() {
    return books;
  }

  public void notifyAdapter() {
    adapter.notifyDataSetChanged();
  }

  public void addBook(ShelfBook book) {
    books.add(book);
    adapter.notifyDataSetChanged();
  }

  /** Sets the download percentage of the book with this id, if it is on the shelf. */
  public void updateBookProgress(String bookId, int progress) {
    // Only the first book with this id is updated. A null id matches none, and an unknown id
    // returns without redrawing.
    for (ShelfBook book : books) {
      if (bookId != null && bookId.equals(book.getId())) {
        book.setProgress(progress);
        adapter.notifyDataSetChanged();
        return;
      }
    }
  }

  /**
   * Caches the view lookups, so findViewById runs once per inflated item, not on every bind.
   */
  private static class Holder {
    ImageView cover;
    TextView title;
    ImageView download;
    ImageView cancel;
    TextView percent;
    ProgressBar loader;
    ImageView newVersion;
  }

  private class BookAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return books.size();
    }

    @Override
    public ShelfBook getItem(int position) {
      return books.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the position, so it does not stay with a book when the list is edited.
      return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
      Holder h;
      // Items are recycled. A reused view keeps the holder from its first inflation, so every
      // field below must be set on each call.
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.book_shelf_grid_item, parent, false);
        h = new Holder();
        h.cover = view.findViewById(R.id.book_cover_imv);
        h.title = view.findViewById(R.id.book_title);
        h.download = view.findViewById(R.id.book_download);
        h.cancel = view.findViewById(R.id.iv_cancel_download);
        h.percent = view.findViewById(R.id.downloadProgress);
        h.loader = view.findViewById(R.id.book_loader);
        h.newVersion = view.findViewById(R.id.iVHasNewVersion);
        view.setTag(h);
      } else {
        h = (Holder) view.getTag();
      }
      final ShelfBook book = books.get(position);
      int status = book.getStatus();

      String url = book.getCover();
      Picasso picasso = Picasso.with(getContext());
      // A recycled view may still have a pending load for its earlier book. Cancelling it and
      // clearing the image keeps that cover from appearing here.
      if (url == null || url.isEmpty()) {
        picasso.cancelRequest(h.cover);
        h.cover.setImageDrawable(null);
      } else {
        picasso.load(url).fit().centerCrop().into(h.cover);
      }
      h.title.setText(book.getTitle());
      h.newVersion.setVisibility(book.getHasNewVersion() ? VISIBLE : GONE);
      // INVISIBLE rather than GONE keeps the button's space in the layout when the book is not
      // status 0.
      h.download.setVisibility(status == 0 ? VISIBLE : INVISIBLE);
      h.cancel.setVisibility(status == 2 ? VISIBLE : GONE);
      h.percent.setVisibility(status == 2 ? VISIBLE : GONE);
      // Set for every status but shown only while downloading (2). For example, progress 45 shows
      // "45%".
      h.percent.setText(book.getProgress() + "%");
      h.loader.setVisibility(status == 3 ? VISIBLE : GONE);

      // Listeners are set again on every bind, because those left on a recycled view hold another
      // position and book.
      h.cover.setOnClickListener(v -> {
        if (listener == null) {
          return;
        }
        // Reads the status at tap time, not at bind time. A book that has finished downloading
        // since the bind opens, and any other status asks for the download.
        if (book.getStatus() == 1) {
          listener.onBookClicked(position, book);
        } else {
          listener.onDownloadClicked(position, book);
        }
      });
      h.cover.setOnLongClickListener(v -> {
        if (listener != null) {
          listener.onBookLongClicked(position, book);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
      });
      h.title.setOnClickListener(v -> {
        if (listener != null) {
          listener.onTitleClicked(position, book);
        }
      });
      h.download.setOnClickListener(v -> {
        if (listener != null) {
          listener.onDownloadClicked(position, book);
        }
      });
      h.cancel.setOnClickListener(v -> {
        if (listener != null) {
          listener.onCancelClicked(position, book);
        }
      });
      return view;
    }
  }
}

/*
 * Parcelable value object for one shelf book. Instances come only from createBookWithUrl, which
 * CREATOR also uses to rebuild a book from a Parcel. After creation only the path, status,
 * progress and new-version flag have setters, so cover, id, title and coupon stay as first given.
 */
package com.rilixtech.shelfview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One book on the shelf. Status: 0 not downloaded, 1 downloaded, 2 downloading, 3 queued; progress
 * is the download percentage.
 */
public class ShelfBook implements Parcelable {
  private String cover;
  private String id;
  private String title;
  private String path;
  private String coupon;
  private int status;
  private int progress;
  private boolean hasNewVersion;

  /**
   * Private so that every instance is built through createBookWithUrl with all eight fields set.
   */
  private ShelfBook() {
  }

  /** A book whose cover is loaded from the URL {@code cover}. */
  public static ShelfBook createBookWithUrl(String cover, String id, String title, String path,
      String coupon, int status, int progress, boolean hasNewVersion) {
    ShelfBook book = new ShelfBook();
    book.cover = cover;
    book.id = id;
    book.title = title;
    book.path = path;
    book.coupon = coupon;
    book.status = status;
    book.progress = progress;
    book.hasNewVersion = hasNewVersion;
    return book;
  }

  public String getCover() {
    return cover;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getCoupon() {
    return coupon;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public boolean getHasNewVersion() {
    return hasNewVersion;
  }

  public void setHasNewVersion(boolean hasNewVersion) {
    this.hasNewVersion = hasNewVersion;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no special contents to report.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order here is the wire format: CREATOR reads the same five strings, then three
    // ints, in this order, so adding or reordering a field means changing both sides together.
    out.writeString(cover);
    out.writeString(id);
    out.writeString(title);
    out.writeString(path);
    out.writeString(coupon);
    out.writeInt(status);
    out.writeInt(progress);
    // The boolean goes out as an int, true as 1 and false as 0, and the reader treats any non-zero
    // value as true.
    out.writeInt(hasNewVersion ? 1 : 0);
  }

  public static final Parcelable.Creator<ShelfBook> CREATOR = new Parcelable.Creator<ShelfBook>() {
    @Override
    public ShelfBook createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so the reads happen in exactly the order
      // writeToParcel wrote them.
      return createBookWithUrl(in.readString(), in.readString(), in.readString(), in.readString(),
          in.readString(), in.readInt(), in.readInt(), in.readInt() != 0);
    }

    @Override
    public ShelfBook[] newArray(int size) {
      return new ShelfBook[size];
    }
  };
}

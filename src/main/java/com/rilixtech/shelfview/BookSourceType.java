/*
 * Enumerates kinds of source, such as file, URL or drawable, plus NONE.
 */
package com.rilixtech.shelfview;

enum BookSourceType {
  FILE,
  URL,
  ASSET_FOLDER,
  DRAWABLE_NAME,
  DRAWABLE_ID,
  RAW,
  NONE
}

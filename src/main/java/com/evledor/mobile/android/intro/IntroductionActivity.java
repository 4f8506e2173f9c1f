/*
 * Shows the introduction as fifteen fixed string-resource slides. Moving next past the last slide
 * or back before the first sets currentSlideIndex to -1 and finishes the activity; any other move
 * loads the neighbouring slide.
 */
package com.evledor.mobile.android.intro;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class IntroductionActivity extends HtmlSlidesActivity {
  private static final String TAG = "IntroductionActivity";

  @Override
  public void loadNextPage(int pageIndex) {

    int nextIndex = pageIndex + 1;
    // With fifteen slides lastSlideIndex is 14, so loadNextPage(14) finishes the activity.
    if (nextIndex > lastSlideIndex) {
      currentSlideIndex = -1;
      finish();
    } else {
      loadSlideAt(nextIndex);
    }
  }

  @Override
  protected void initSlides() {
    // Builds the list only once; later calls keep the existing slides.
    if (null != slides) return;

    slides = new CopyOnWriteArrayList<>();

    slides.add(new Slide(R.string.slide_2, true));
    slides.add(new Slide(R.string.slide_3, false));
    slides.add(new Slide(R.string.slide_4, false));
    slides.add(new Slide(R.string.slide_5, false));
    slides.add(new Slide(R.string.slide_6, false));
    slides.add(new Slide(R.string.slide_7, false));
    slides.add(new Slide(R.string.slide_8, false));
    slides.add(new Slide(R.string.slide_9, false));
    slides.add(new Slide(R.string.slide_10, false));
    slides.add(new Slide(R.string.slide_11, false));
    slides.add(new Slide(R.string.slide_12, false));
    slides.add(new Slide(R.string.slide_13, false));
    slides.add(new Slide(R.string.slide_14, false));
    slides.add(new Slide(R.string.slide_15, false));
    slides.add(new Slide(R.string.slide_16, false));

    slideTotal = slideCount = slides.size();
    // Math.max keeps the index at 0 even if the list were empty.
    lastSlideIndex = Math.max(0, slideTotal - 1);

    lastSlideTitle = ((Slide) slides.get(lastSlideIndex)).getTitle();

    setBackKeyAction(BackKeyAction.FINISH);
    setSkipLinkAction(SkipLinkAction.FINISH);
  }

  @Override
  public void loadPrevPage(int pageIndex) {

    int nextIndex = pageIndex - 1;
    if (nextIndex < 0) {
      currentSlideIndex = -1;
      finish();
    } else {
      loadSlideAt(nextIndex);
    }
  }

  @Override
  public boolean onBackKey() {
    // Runs the base back handling, then clears the flag and always reports the key as consumed.
    super.onBackKey();

    // clear the 'user exiting' flag
    EvleDorApp.getInstance().clearUserExiting();

    return true;
  }
}

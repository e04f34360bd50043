package com.jetbrains.liveEdit.rangeValue;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.liveEdit.ApplicationInspector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of a CSS property: each value is set on the property in the page's stylesheet.
 */
public final class CssPropertyValueSynchronizerFactory extends RangeValueSynchronizerFactory<RangeValueSynchronizer> {
  @Nullable
  @Override
  public RangeValueSynchronizer create(@NotNull PsiElement element, @NotNull PsiFile file) {
    // Passing false lets the element itself be the declaration. Outside a declaration there is
    // nothing to preview, so the result is null.
    final CssDeclaration declaration = PsiTreeUtil.getParentOfType(element, CssDeclaration.class, false);
    if (declaration == null) {
      return null;
    }

    // The value is captured once, at creation, so restore puts back the value from before any
    // preview.
    final String originalValue = declaration.getValue();
    return new RangeValueSynchronizer() {
      @Override
      public void sync(@Nullable CharSequence value) {
        // Sets the declaration's property in the page's stylesheet to the previewed value.
        ApplicationInspector.getInstance().setCssProperty(file.getProject(), file.getVirtualFile(), declaration, value);
      }

      @Override
      public void restore() {
        sync(originalValue);
      }
    };
  }
}

/*
 * Stand-in for the Captify jQuery plug-in (no registry serves it): $(images).captify() shows
 * each image's alt text as a caption below it.
 */
(function ($) {
  $.fn.captify = function () {
    return this.each(function () {
      $('<div class="caption"></div>').text($(this).attr('alt')).insertAfter(this);
    });
  };
})(jQuery);

/*
 * The photo manager of the free edition: shows the pictures once they have loaded; Download and
 * Remove open the pro dialog instead of posting.
 */
$(document).ready(function () {
  $('#images-container').imagesLoaded(function () {
    $('#images-container').show();
    $('#tnt_pagination').show();
    $('#loading').hide();
    $('#images-container').masonry({ itemSelector: '.item' });
  });

  $('#image-form').submit(showProDialog);
});

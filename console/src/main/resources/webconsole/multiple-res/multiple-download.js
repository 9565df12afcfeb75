/*
 * The photo manager: shows the pictures once they have loaded, selects or unselects a picture on
 * a click, and posts the selected pictures' ids as images[] with the Download or Remove button.
 */
$(document).ready(function () {
  $('#images-container').imagesLoaded(function () {
    $('#images-container').show();
    $('#tnt_pagination').show();
    $('#loading').hide();
    $('#images-container').masonry({ itemSelector: '.item' });
  });

  $('#images-container img').click(function () {
    $(this).toggleClass('selected');
  });

  $('#image-form').submit(function () {
    var form = $(this);
    form.find('input[name="images[]"]').remove();
    $('#images-container img.selected').each(function () {
      $('<input type="hidden" name="images[]"/>').val(this.id).appendTo(form);
    });
  });
});

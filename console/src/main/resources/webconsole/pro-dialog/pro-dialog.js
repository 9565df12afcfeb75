/*
 * The pro dialog: a click on an .openpro element shows it over the page, #close hides it.
 */
function showProDialog() {
  $('#dialog-overlay, #dialog-box').show();
  return false;
}

$(document).ready(function () {
  $('.openpro').click(showProDialog);
  $('#close').click(function () {
    $('#dialog-overlay, #dialog-box').hide();
    return false;
  });
});

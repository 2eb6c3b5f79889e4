// Field handling of the BMS pages (HTMLForm): the field with the cursor goes back as DFH_CURSOR.
function setCurrentField(field) { field.form.DFH_CURSOR.value = field.name; }
function checkCurrentField(field) { }
function allowSubmit() { return true; }
function isloadingOverlay() { }
function focusOnEditableField(name) {
	var field = document.getElementById(name);
	if (field && field.focus) field.focus();
}

function showHours() {
  document.getElementById('hours').textContent = 'The lamp is lit from sunset to sunrise, one flash every 10 seconds.';
}

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Quatatro - Accueil</title></head>
<body>
	<h1>Quatatro</h1>
	<p>${sessionScope.message}</p>
	<h2>Importer des établissements, utilisateurs, plages, rendez-vous et messages (XML)</h2>
	<form method="post" action="../Etablissements/ImportXmlAction" enctype="multipart/form-data">
		<input type="file" name="fichier"/> <input type="submit" value="Importer"/>
	</form>
	<h2>Importer des élèves (CSV)</h2>
	<form method="post" action="../Eleves/ImportElevesAction" enctype="multipart/form-data">
		<input type="file" name="fichier"/> <input type="submit" value="Importer"/>
	</form>
	<h2>Importer des enseignants (CSV)</h2>
	<form method="post" action="../Enseignants/ImportEnseignantsAction" enctype="multipart/form-data">
		<input type="file" name="fichier"/> <input type="submit" value="Importer"/>
	</form>
</body>
</html>

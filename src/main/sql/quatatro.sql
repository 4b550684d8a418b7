-- Base et utilisateur de l'application (ceux de src/main/webapp/META-INF/context.xml).
-- Les tables sont créées par l'application à son premier démarrage.
CREATE DATABASE IF NOT EXISTS quatatro;
CREATE USER IF NOT EXISTS 'quatatro'@'localhost' IDENTIFIED BY 'quatatro';
GRANT ALL PRIVILEGES ON quatatro.* TO 'quatatro'@'localhost';

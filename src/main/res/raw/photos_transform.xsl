<?xml version="1.0" encoding="UTF-8"?>
<!-- Journal entry of one landmark: PathPlacemark (Name in the KML namespace) with UserPhotos/UserPhoto
     -> HTML for the KML description. PathOverlayHelper rewrites each img src and reads its rotate attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:template match="/PathPlacemark">
		<div>
			<h3><xsl:value-of select="*[local-name() = 'Name']"/></h3>
			<xsl:for-each select="UserPhotos/UserPhoto">
				<div>
					<img src="{ImageFile}" width="300">
						<xsl:if test="Rotate != ''">
							<xsl:attribute name="rotate"><xsl:value-of select="Rotate"/></xsl:attribute>
						</xsl:if>
					</img>
					<xsl:if test="Title != '' and Title != 'null'">
						<p><b><xsl:value-of select="Title"/></b></p>
					</xsl:if>
					<xsl:if test="Comment != ''">
						<p><xsl:value-of select="Comment"/></p>
					</xsl:if>
					<p><i><xsl:value-of select="TimeTaken"/></i></p>
				</div>
			</xsl:for-each>
		</div>
	</xsl:template>
</xsl:stylesheet>

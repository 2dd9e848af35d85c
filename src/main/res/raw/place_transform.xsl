<?xml version="1.0" encoding="UTF-8"?>
<!-- Place page (restaurant, bar, hotel): Place.getXmlDocument() (root Place) -> HTML.
     Loaded with the guide's images/ folder as base URL; PriceCategory names resources/price1..3.png. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:template match="/Place">
		<html>
			<head>
				<meta name="viewport" content="width=device-width, initial-scale=1"/>
				<style type="text/css">
					body { font-family: sans-serif; margin: 8px; color: #222; background: #fff; }
					h1 { font-size: 1.4em; margin: 4px 0 2px 0; }
					.cat { color: #666; margin-bottom: 8px; }
					.main { width: 100%; border-radius: 4px; }
					.price { height: 20px; vertical-align: middle; }
					table { border-collapse: collapse; width: 100%; }
					th { text-align: left; vertical-align: top; color: #555; padding: 3px 8px 3px 0; white-space: nowrap; }
					td { padding: 3px 0; }
					.small { color: #777; font-size: 0.8em; }
				</style>
			</head>
			<body>
				<h1><xsl:value-of select="Name"/></h1>
				<div class="cat"><xsl:value-of select="Category"/></div>
				<xsl:if test="Image != ''">
					<img class="main" src="{Image}"/>
				</xsl:if>
				<p><xsl:value-of select="Description"/></p>
				<table>
					<tr><th>Rating</th><td><xsl:value-of select="format-number(Rating, '0.0')"/> / 5</td></tr>
					<xsl:if test="PriceCategory != ''">
						<tr><th>Prices</th><td><img class="price" src="{PriceCategory}"/></td></tr>
					</xsl:if>
					<xsl:if test="AdmissionHours/OpenningHours">
						<tr>
							<th>Open</th>
							<td>
								<xsl:for-each select="AdmissionHours/OpenningHours">
									<xsl:value-of select="daysString"/>
									<xsl:text> </xsl:text>
									<xsl:value-of select="from"/>
									<xsl:text> - </xsl:text>
									<xsl:value-of select="to"/>
									<xsl:if test="notice != ''">
										<br/><span class="small"><xsl:value-of select="notice"/></span>
									</xsl:if>
									<br/>
								</xsl:for-each>
							</td>
						</tr>
					</xsl:if>
					<xsl:if test="Contact">
						<tr>
							<th>Address</th>
							<td>
								<xsl:for-each select="Contact">
									<xsl:value-of select="Street"/>
									<xsl:if test="Number != ''"><xsl:text> </xsl:text><xsl:value-of select="Number"/></xsl:if>
									<br/>
									<xsl:if test="Code != ''"><xsl:value-of select="Code"/><xsl:text> </xsl:text></xsl:if>
									<xsl:value-of select="City"/>
									<xsl:if test="State != ''">, <xsl:value-of select="State"/></xsl:if>
									<xsl:if test="Country != ''"><br/><xsl:value-of select="Country"/></xsl:if>
								</xsl:for-each>
							</td>
						</tr>
					</xsl:if>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Landmark page: LocationDescriptor.getXmlDocument() (root InterestPoint) -> HTML.
     Loaded with the guide's images/ folder as base URL. The rate button raises alert("setRating");
     DetailsActivity answers with javascript:setRating(value). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:template match="/InterestPoint">
		<html>
			<head>
				<meta name="viewport" content="width=device-width, initial-scale=1"/>
				<style type="text/css">
					body { font-family: sans-serif; margin: 8px; color: #222; background: #fff; }
					h1 { font-size: 1.4em; margin: 4px 0 2px 0; }
					h3 { font-size: 1.05em; margin: 14px 0 4px 0; }
					.cat { color: #666; margin-bottom: 8px; }
					.main { width: 100%; border-radius: 4px; }
					.short { font-weight: bold; }
					.trivia { background: #fff6dd; border-left: 4px solid #e0b040; padding: 6px; margin: 10px 0; }
					table { border-collapse: collapse; width: 100%; }
					th { text-align: left; vertical-align: top; color: #555; padding: 3px 8px 3px 0; white-space: nowrap; }
					td { padding: 3px 0; }
					#ratingsTab { background: #eef2f7; padding: 6px; border-radius: 4px; margin-top: 12px; }
					.star { width: 28px; height: 28px; }
					button { font-size: 1em; margin-top: 6px; }
					.small { color: #777; font-size: 0.8em; }
				</style>
				<script type="text/javascript">
					function starImage(kind) {
						return '&lt;img class="star" src="resources/rate_star_big_' + kind + '.png"/&gt;';
					}
					function setRating(value) {
						var r = Math.min(parseFloat(value), 4.99);
						var full = Math.floor(r);
						var fraction = r - full;
						var html = '';
						for (var i = 0; i &lt; full; i++) {
							html += starImage('on');
						}
						html += starImage(fraction &lt; 0.25 ? 'off' : (fraction &lt;= 0.75 ? 'half' : 'on'));
						for (var j = 0; j &lt; 4 - full; j++) {
							html += starImage('off');
						}
						document.getElementById('stars').innerHTML = html;
						document.getElementById('ratingValue').innerHTML = 'Your rating: ' + value;
						var button = document.getElementById('rateButton');
						if (button) {
							button.style.display = 'none';
						}
					}
				</script>
			</head>
			<body>
				<h1><xsl:value-of select="Name"/></h1>
				<div class="cat"><xsl:value-of select="Category"/></div>
				<xsl:if test="Image != ''">
					<img class="main" src="{Image}"/>
				</xsl:if>
				<p class="short"><xsl:value-of select="ShortInfo"/></p>
				<xsl:if test="Description != ''">
					<p><xsl:value-of select="Description"/></p>
				</xsl:if>
				<xsl:if test="Trivia != ''">
					<div class="trivia"><b>Did you know? </b><xsl:value-of select="Trivia"/></div>
				</xsl:if>

				<table>
					<xsl:if test="VisitDuration">
						<tr>
							<th>Visit</th>
							<td>
								<xsl:value-of select="VisitDuration"/>
								<xsl:if test="VisitDurationComment != ''">
									<br/><xsl:value-of select="VisitDurationComment"/>
								</xsl:if>
							</td>
						</tr>
					</xsl:if>
					<xsl:if test="Price">
						<tr><th>Tickets</th><td><xsl:value-of select="Price"/></td></tr>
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
							<td><xsl:apply-templates select="Contact"/></td>
						</tr>
					</xsl:if>
					<xsl:if test="TransportRecommendation/Transport">
						<tr>
							<th>Getting there</th>
							<td>
								<xsl:for-each select="TransportRecommendation/Transport">
									<xsl:value-of select="Type"/>
									<xsl:text> </xsl:text>
									<xsl:value-of select="Line"/>
									<xsl:if test="Stop != ''">, stop <xsl:value-of select="Stop"/></xsl:if>
									<br/>
								</xsl:for-each>
							</td>
						</tr>
					</xsl:if>
				</table>

				<div id="ratingsTab">
					<h3>Rating</h3>
					<div id="stars">
						<xsl:for-each select="RatingStars/StarImage">
							<img class="star" src="{.}"/>
						</xsl:for-each>
					</div>
					<span id="ratingValue"><xsl:value-of select="format-number(Rating, '0.0')"/> / 5</span>
					<xsl:if test="RatingButton = 'true'">
						<br/><button id="rateButton" onclick="alert('setRating')">Rate this landmark</button>
					</xsl:if>
				</div>

				<xsl:if test="Copyright != ''">
					<p class="small">&#169; <xsl:value-of select="Copyright"/></p>
				</xsl:if>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="Contact">
		<xsl:value-of select="Street"/>
		<xsl:if test="Number != ''"><xsl:text> </xsl:text><xsl:value-of select="Number"/></xsl:if>
		<br/>
		<xsl:if test="Code != ''"><xsl:value-of select="Code"/><xsl:text> </xsl:text></xsl:if>
		<xsl:value-of select="City"/>
		<xsl:if test="State != ''">, <xsl:value-of select="State"/></xsl:if>
		<xsl:if test="Country != ''"><br/><xsl:value-of select="Country"/></xsl:if>
	</xsl:template>
</xsl:stylesheet>
